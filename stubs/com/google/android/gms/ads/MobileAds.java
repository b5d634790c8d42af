/*
 * STAND-IN for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads),
 * which is not available to this build. It only reports that initialization finished; no ad SDK
 * runs and nothing is contacted.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    private MobileAds() {
    }

    /** Calls the listener on the main thread, as the real SDK does, with no adapters. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus(Collections.emptyMap()));
            }
        });
    }
}
