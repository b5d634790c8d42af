/*
 * Reports a built TrackChangeEvent to the given PlaybackSession through
 * PlaybackSession.reportTrackChangeEvent.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.PlaybackSession;
import android.media.metrics.TrackChangeEvent;

public abstract class Oobb_2 {
    public static void Ohl8(PlaybackSession playbackSession, TrackChangeEvent trackChangeEvent) {
        playbackSession.reportTrackChangeEvent(trackChangeEvent);
    }
}
