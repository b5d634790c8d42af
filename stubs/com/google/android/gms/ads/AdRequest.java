/*
 * STAND-IN for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads),
 * which is not available to this build. It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a request that was answered without an ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
