/*
 * Sets the video frame rate on a TrackChangeEvent builder and returns the builder for chaining.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.TrackChangeEvent;

public abstract class Ooba_2 {
    public static TrackChangeEvent.Builder Ohl8(TrackChangeEvent.Builder builder, float frameRate) {
        return builder.setVideoFrameRate(frameRate);
    }
}
