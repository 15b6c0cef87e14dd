/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served here): only the calls the
 * app makes. Every load is answered, on the main thread, with "no ad available".
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
