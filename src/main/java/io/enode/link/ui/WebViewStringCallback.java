/*
 * Forwards a string delivered by the WebView to LinkKitWebViewClient.checkServerPolyfills, along
 * with the web view and client captured at construction.
 */
package io.enode.link.ui;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewStringCallback implements ValueCallback<String> {
    public final WebView webView;
    public final LinkKitWebViewClient client;

    /**
     * The client comes before the web view in this constructor.
     */
    public WebViewStringCallback(LinkKitWebViewClient client, WebView webView) {
        this.webView = webView;
        this.client = client;
    }

    @Override
    public final void onReceiveValue(String value) {
        LinkKitWebViewClient.checkServerPolyfills(this.webView, this.client, value);
    }
}
