/*
 * Passes a render-process-gone notice for a WebView to the WebViewClient and returns the client's
 * boolean result, which tells whether it handled the loss.
 */
package com.google.android.gms.internal.ads;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class Luug_2 {
    public static boolean Ohl8(WebViewClient webViewClient, WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        return webViewClient.onRenderProcessGone(webView, renderProcessGoneDetail);
    }
}
