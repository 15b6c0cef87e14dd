/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): only the calls the
 * app makes. Every load is answered, on the main thread, with "no ad available".
 */
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
