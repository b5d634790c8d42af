/*
 * Sets the stream type on a PlaybackMetrics builder and returns the builder, so calls can be
 * chained.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.PlaybackMetrics;

public abstract class Iate_2 {
    public static PlaybackMetrics.Builder Ohl8(PlaybackMetrics.Builder builder, int streamType) {
        return builder.setStreamType(streamType);
    }
}
