/*
 * STAND-IN for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of
 * Google Mobile Ads (play-services-ads), which is not available to this build.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
