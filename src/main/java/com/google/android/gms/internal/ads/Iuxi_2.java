/*
 * Sets the track change reason on a TrackChangeEvent builder and returns the builder for chaining.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.TrackChangeEvent;

public abstract class Iuxi_2 {
    public static TrackChangeEvent.Builder Ohl8(TrackChangeEvent.Builder builder, int reason) {
        return builder.setTrackChangeReason(reason);
    }
}
