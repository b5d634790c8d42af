/*
 * Returns the LogSessionId that identifies the given media metrics PlaybackSession.
 */
package com.google.android.gms.internal.ads;

import android.media.metrics.LogSessionId;
import android.media.metrics.PlaybackSession;

public abstract class Hoob_2 {
    public static LogSessionId Ohl8(PlaybackSession playbackSession) {
        return playbackSession.getSessionId();
    }
}
