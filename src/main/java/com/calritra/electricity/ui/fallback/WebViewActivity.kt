/*
 * Shows one URL from the launching intent in a JavaScript-enabled WebView, with an up button that
 * closes the screen. When the intent supplies a title, the action bar shows that title with the
 * URL as subtitle. Without a title, the action bar starts with the URL and is then updated with
 * each finished page's title and URL.
 */
package com.calritra.electricity.ui.fallback

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import min.ge.energi.R

class WebViewActivity : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val title = intent.getStringExtra(TITLE_EXTRA)
        val initialUrl = intent.getStringExtra(URL_EXTRA)
        val actionBar = this.supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            if (title != null) {
                it.title = title
                it.subtitle = initialUrl
            } else
                it.title = initialUrl
        }
        val webView = findViewById<WebView>(R.id.web_view)
        initialUrl?.let {
            webView.loadUrl(it)
        }
        webView.settings.javaScriptEnabled = true
        // The page-finished client is installed only when no title was given, so a supplied title
        // is never overwritten.
        if (title == null) {
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    actionBar?.let {
                        it.title = view.title
                        it.subtitle = url
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up button enabled above, and it finishes this activity instead
        // of navigating to a parent.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Callers must put the title and URL under these keys, which are prefixed with the fully
         * qualified class name.
         */
        val TITLE_EXTRA = "${WebViewActivity::class.java.name}.EXTRA_TITLE"
        val URL_EXTRA = "${WebViewActivity::class.java.name}.EXTRA_URL"
    }
}
