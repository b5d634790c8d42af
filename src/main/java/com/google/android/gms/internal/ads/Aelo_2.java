/*
 * Forwards a web resource error for a WebView, together with its failed request and error details,
 * to the given WebViewClient's onReceivedError.
 */
package com.google.android.gms.internal.ads;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class Aelo_2 {
    public static void Ohl8(WebViewClient webViewClient, WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        webViewClient.onReceivedError(webView, webResourceRequest, webResourceError);
    }
}
