/*
 * STAND-IN for com.google.android.gms.ads.interstitial.InterstitialAd of Google Mobile Ads
 * (play-services-ads), which is not available to this build. There is never an ad: every load
 * fails with "no fill" (AdRequest.ERROR_CODE_NO_FILL), reported on the main thread like the real
 * SDK does, so callers take their no-ad path.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.",
                        "com.google.android.gms.ads"));
            }
        });
    }

    public abstract void show(Activity activity);
}
