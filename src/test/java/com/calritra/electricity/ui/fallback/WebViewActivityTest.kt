/*
 * Opens the standalone WebViewActivity with a URL and an optional title, and checks how the action
 * bar shows them. With a title, the title and URL fill title and subtitle. Without one, the URL is
 * the title until a page finishes, and then the page's title takes over while the URL moves to the
 * subtitle.
 */
package com.calritra.electricity.ui.fallback

import android.content.Intent
import android.webkit.WebView
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.stopApp
import min.ge.energi.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(AndroidHost::class)
class WebViewActivityTest {
    private val url = "https://app.powerco.example/terms"

    /**
     * setup() runs the full create-start-resume sequence, so the page is already requested when
     * the Activity is returned.
     */
    private fun open(title: String?) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra(WebViewActivity.URL_EXTRA, url).putExtra(WebViewActivity.TITLE_EXTRA, title)).setup().get()

    @After
    fun tearDown() = stopApp()

    @Test
    fun showsTitleAndUrlLoadsThePageAndClosesOnUp() {
        val a = open("Vilkår")
        assertEquals("Vilkår", a.supportActionBar!!.title)
        assertEquals(url, a.supportActionBar!!.subtitle)
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // The home (up) item finishes the Activity.
        a.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(a.isFinishing)
    }

    @Test
    fun withoutATitleThePageTitleReplacesTheUrl() {
        val a = open(null)
        val webView = a.findViewById<WebView>(R.id.web_view)
        assertEquals(url, a.supportActionBar!!.title)
        assertNull(a.supportActionBar!!.subtitle)
        // Gives the shadow WebView a current history entry before the finished-page callback.
        shadowOf(webView).pushEntryToHistory("https://app.powerco.example/terms#top")
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        // After the page finishes, the WebView's title replaces the URL, and the URL moves to the
        // subtitle.
        assertEquals(webView.title, a.supportActionBar!!.title)
        assertEquals(url, a.supportActionBar!!.subtitle)
    }
}
