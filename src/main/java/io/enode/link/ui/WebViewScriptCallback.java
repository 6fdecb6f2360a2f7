/*
 * Receives a string value from the WebView and forwards it to
 * LinkKitWebViewClient.injectBuiltInPolyfill, along with the web view, script and client captured
 * when the callback was built.
 */
package io.enode.link.ui;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebViewScriptCallback implements ValueCallback<String> {
    public final WebView webView;
    public final String script;
    public final LinkKitWebViewClient client;

    public WebViewScriptCallback(WebView webView, LinkKitWebViewClient client, String script) {
        this.webView = webView;
        this.script = script;
        this.client = client;
    }

    @Override
    public final void onReceiveValue(String result) {
        LinkKitWebViewClient.injectBuiltInPolyfill(this.webView, this.script, this.client, result);
    }
}
