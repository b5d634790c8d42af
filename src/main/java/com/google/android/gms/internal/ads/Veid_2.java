/*
 * Casts an Object to MediaMetricsManager; any other type throws ClassCastException.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.MediaMetricsManager;

public abstract class Veid_2 {
    public static MediaMetricsManager Ohl8(Object obj) {
        return (MediaMetricsManager) obj;
    }
}
