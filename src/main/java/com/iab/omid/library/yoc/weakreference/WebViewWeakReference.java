/*
 * Holds a WebView weakly, so this reference alone does not keep it reachable.
 */
package com.iab.omid.library.yoc.weakreference;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebViewWeakReference extends WeakReference<WebView> {
    public WebViewWeakReference(WebView referent) {
        super(referent);
    }
}
