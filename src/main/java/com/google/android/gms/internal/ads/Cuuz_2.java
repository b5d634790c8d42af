/*
 * Reports whether a WebView render process ended by crashing, from
 * RenderProcessGoneDetail.didCrash.
 */
package com.google.android.gms.internal.ads;

import android.webkit.RenderProcessGoneDetail;

public abstract class Cuuz_2 {
    public static boolean Ohl8(RenderProcessGoneDetail renderProcessGoneDetail) {
        return renderProcessGoneDetail.didCrash();
    }
}
