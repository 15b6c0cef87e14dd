/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): only the calls the
 * app makes. Every load is answered, on the main thread, with "no ad available".
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Answers each ad request: logs it and reports, on the main thread, that there is no ad.
 */
public final class NoFill {

    public static final int ERROR_CODE_NO_FILL = 3;

    private NoFill() {
    }

    public static void report(String kind, String adUnitId, final Callback callback) {
        Log.i("Ads", kind + " request for " + adUnitId + ": no ad available");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new LoadAdError(ERROR_CODE_NO_FILL, "No ad available"));
            }
        });
    }

    public interface Callback {
        void onFailed(LoadAdError error);
    }
}
