package com.vivo.v5.webkit;

import android.content.Context;

/**
 * Stand-in for the WebView of the V5 browser kernel, which the device provides: it is the
 * platform's android.webkit.WebView, which offers the same settings, JavaScript interfaces and
 * loadUrl.
 */
public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
