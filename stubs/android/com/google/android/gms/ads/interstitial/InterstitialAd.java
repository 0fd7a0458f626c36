// Stand-in for InterstitialAd of the Google Mobile Ads SDK (play-services-ads), which the registry does not
// serve. No ad is ever loaded: load tells the callback, on the main thread, that it failed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(3, "No ad to show: this build serves no ads.")));
    }

    public abstract void show(Activity activity);
}
