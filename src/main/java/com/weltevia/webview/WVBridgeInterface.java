/*
 * Exposes a log method to WebView JavaScript; only methods marked @JavascriptInterface are
 * reachable, and each message goes to LogUtil with a prefix.
 */
package com.weltevia.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.weltevia.utilities.LogUtil;

public class WVBridgeInterface {


    private final Context context;

    public WVBridgeInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void log(String message) {
        LogUtil.log("WebView Bridge Log: " + message);
    }
}
