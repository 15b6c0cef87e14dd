/*
 * Helpers the screens share. They cover string values in a private SharedPreferences file, the
 * server's base address, a POST on the AsyncTask pool that nobody waits for, a progress dialog the
 * user cannot cancel, and a restart of MainActivity as a fresh task. They also load banner, native
 * and interstitial ads. Instance methods use the Context given to the constructor. The two static
 * fields hold the last dialog and the last interstitial for other code to reach.
 */
package id.valbetec.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import id.valbetec.android.MainActivity;
import id.valbetec.android.fragment.BaseFragment;

/**
 * Shared helpers of the screens: cookies (SharedPreferences), the app server, background posts,
 * the progress dialog, reopening the app and the ads.
 */
public class GlobalTask {

    /**
     * Name of the SharedPreferences file behind getCookie and setCookie.
     */
    private static final String COOKIES = "cookies";
    /**
     * The dialog from the latest showProgressDialog; each call replaces it with a new one.
     */
    public static ProgressDialog progressDialog;
    /**
     * Set when an interstitial loads and set to null when a load fails. Until a callback arrives,
     * it keeps its previous value.
     */
    public static InterstitialAd mInterstitialAd;

    private final Context context;

    public GlobalTask(Context context, BaseFragment.FragmentNavigation fragmentNavigation, FragmentManager fragmentManager) {
        this.context = context;
    }

    public static String getDomain() {
        return "https://app.example/";
    }

    /**
     * Asks BootUpReceiver to schedule the notification check, as it does at boot.
     */
    public static void startNotif(Context context) {
        // An explicit intent, so the broadcast goes to BootUpReceiver within this app.
        context.sendBroadcast(new Intent(context, BootUpReceiver.class));
    }

    /**
     * The stored value, or "" when it was never set.
     */
    public String getCookie(String name) {
        return prefs().getString(name, "");
    }

    public void setCookie(String name, String value) {
        // apply writes to disk in the background and returns at once. A getCookie right after
        // still sees the new value through the in-memory preferences.
        prefs().edit().putString(name, value).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(COOKIES, Context.MODE_PRIVATE);
    }

    public boolean isFragmentUIActive(Fragment fragment) {
        // A fragment detached by FragNavController, because another tab or a pushed screen is
        // shown, returns false.
        return fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
    }

    /**
     * Posts params to post_request.php in the background; the answer is not read.
     */
    public void post_request(final String params) {
        // Runs on the shared AsyncTask pool, so the network call stays off the calling thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                new HttpPostHandler().sendPOSTRequest(params, getDomain() + "post_request.php");
            }
        });
    }

    public void showProgressDialog() {
        // The Context must be able to show a window, such as an activity. Because it cannot be
        // cancelled, only dismissing progressDialog closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Mohon tunggu...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Starts MainActivity again as a new task in place of the current one. It carries no extras,
     * which MainActivity would read as an article to open.
     */
    public void reopenApp(String screen) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes the activities of the existing task and
        // leaves MainActivity as the only one. It also lets a Context that is not an activity
        // start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void loadBanner(final FrameLayout place, String adUnitId) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Clears a banner left by an earlier load before adding this one.
                place.removeAllViews();
                place.addView(adView);
                place.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                place.setVisibility(View.GONE);
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadNativeAds(Activity activity, String adUnitId, final FrameLayout place) {
        loadNative(activity, adUnitId, place);
    }

    public void loadSmallNativeAds(View template, String adUnitId) {
        // Uses the Context given to the constructor, not an Activity.
        loadNative(context, adUnitId, template);
    }

    /**
     * Shows place when an ad loads, and hides it when there is none.
     */
    private void loadNative(Context ctx, String adUnitId, final View place) {
        // With a null Context nothing loads, and place keeps its current visibility.
        if (ctx == null) {
            return;
        }
        new AdLoader.Builder(ctx, adUnitId).forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                place.setVisibility(View.VISIBLE);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                place.setVisibility(View.GONE);
            }
        }).build().loadAd(new AdRequest.Builder().build());
    }

    public static void loadInterstitialAds(Context context, String adUnitId) {
        if (context == null) {
            return;
        }
        InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback runs later, so code that reads mInterstitialAd right after this
                // call still sees the earlier value.
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                mInterstitialAd = null;
            }
        });
    }
}
