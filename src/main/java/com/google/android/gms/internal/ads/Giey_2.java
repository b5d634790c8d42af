/*
 * Builds the PlaybackMetrics from the given builder and returns it.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.PlaybackMetrics;

public abstract class Giey_2 {
    public static PlaybackMetrics Ohl8(PlaybackMetrics.Builder builder) {
        return builder.build();
    }
}
