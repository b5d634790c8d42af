/*
 * Sets the encryption pattern on a MediaCodec.CryptoInfo in place.
 */
package com.google.android.gms.internal.ads;

import android.media.MediaCodec;

public abstract class Xail_2 {
    public static void Ohl8(MediaCodec.CryptoInfo cryptoInfo, MediaCodec.CryptoInfo.Pattern pattern) {
        cryptoInfo.setPattern(pattern);
    }
}
