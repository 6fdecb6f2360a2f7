/*
 * Exercises the OAuth capture that the page starts through its AndroidOAuth interface, and the
 * plain external content view. oauth loads the authorize URL in the external WebView, with headers
 * chosen per navigation from the JSON rules. When a navigation hits the intercept URL, its query
 * is appended to the return URL, which the link page then loads. The tests cover that hand-off, a
 * missing argument, the close button, headers during capture, and back-key and SSL handling for
 * external content.
 */
package io.enode.link

import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.context
import io.enode.link.Kit.external
import io.enode.link.Kit.link
import io.enode.link.Kit.progressTo
import io.enode.link.Kit.request
import io.enode.link.bridge.oauth.OAuthInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSslErrorHandler

@RunWith(AndroidHost::class)
@Config(shadows = [Kit.Scripts::class])
class OAuthTest {
    @After
    fun tearDown() = stopKoin()

    /**
     * Each header rule has a regex tested against the URL and the headers to set; nomatch fails
     * for bank.example, while the second rule matches it.
     */
    private val headers = """{"headers":[{"regex":"nomatch","set":{"X-No":"1"}},""" +
        """{"regex":"bank\\.example","set":{"User-Agent":"BankApp","X-Client":"k"}}]}"""

    /**
     * Calls the interface as the page would, then idles so the work it posted to the main looper
     * has run.
     */
    private fun LinkKit.oauth(authorize: String?, intercept: String?, returnUrl: String?, headers: String?) {
        (shadowOf(link()).getJavascriptInterface("AndroidOAuth") as OAuthInterface).oauth(authorize, intercept, returnUrl, headers)
        Kit.idle()
    }

    private fun LinkKit.externalShown() = findViewById<View>(R.id.externalContentLayout).visibility == View.VISIBLE

    @Test
    fun oauthCaptureCarriesTheInterceptedParamsBackToTheLinkPage() {
        val kit = Kit.start().get()
        kit.oauth("https://bank.example/authorize?x=1", "https://cb.example/oauth",
            "https://link.portal.vendor.example/return?state=s", headers)

        val ext = kit.external()
        assertTrue(kit.externalShown())
        assertEquals("https://bank.example/authorize?x=1", shadowOf(ext).lastLoadedUrl)
        // Header names come back lower-cased, and User-Agent is not sent as a header but becomes
        // the WebView's user agent.
        assertEquals(mapOf("x-client" to "k"), shadowOf(ext).lastAdditionalHttpHeaders)
        assertEquals("BankApp", ext.settings.userAgentString)
        assertTrue(ext.settings.javaScriptEnabled)

        assertTrue(shadowOf(ext).webViewClient.shouldOverrideUrlLoading(ext,
            request("https://cb.example/oauth?code=a%20b&state=s2")))
        // The intercepted query is appended to the return URL. code stays encoded as a%20b, and
        // the intercepted state, s2, is renamed state_vendor so the return URL's own state=s is
        // kept.
        assertEquals("https://link.portal.vendor.example/return?state=s&code=a%20b&state_vendor=s2",
            shadowOf(kit.link()).lastLoadedUrl)
        // Progress on the link page is what hides the external view after the hand-off.
        kit.link().progressTo(50)
        assertFalse(kit.externalShown())
    }

    @Test
    fun closeCancelsTheCaptureAndAMissingArgumentOpensNothing() {
        val kit = Kit.start().get()
        // Each call lacks one of the authorize, intercept or return URLs, and none of them opens
        // the external view or loads anything.
        kit.oauth(null, "https://cb.example/oauth", "https://link.portal.vendor.example/return", null)
        kit.oauth("https://bank.example/a", null, "https://link.portal.vendor.example/return", null)
        kit.oauth("https://bank.example/a", "https://cb.example/oauth", null, null)
        assertFalse(kit.externalShown())
        assertNull(shadowOf(kit.external()).lastLoadedUrl)

        kit.oauth("https://bank.example/a", "https://cb.example/oauth", "https://link.portal.vendor.example/r", null)
        // The close button hides the view and blanks the external WebView with about:blank.
        kit.findViewById<View>(R.id.linkkitClose).performClick()
        assertFalse(kit.externalShown())
        assertEquals("about:blank", shadowOf(kit.external()).lastLoadedUrl)
    }

    @Test
    fun duringCaptureOtherNavigationsGetTheirOwnHeadersAndAfterItNone() {
        val kit = Kit.start().get()
        kit.oauth("https://bank.example/a", "https://cb.example/oauth", "https://link.portal.vendor.example/r", headers)
        val ext = kit.external()
        val client = shadowOf(ext).webViewClient

        // Navigations during the capture are reloaded with the headers of the rule their URL
        // matches.
        assertTrue(client.shouldOverrideUrlLoading(ext, request("https://nomatch.example/login")))
        assertEquals("https://nomatch.example/login", shadowOf(ext).lastLoadedUrl)
        assertEquals(mapOf("x-no" to "1"), shadowOf(ext).lastAdditionalHttpHeaders)
        // A URL that matches no rule gets no headers and loses the rule's user agent.
        assertTrue(client.shouldOverrideUrlLoading(ext, request("https://other.example/")))
        assertEquals(emptyMap<String, String>(), shadowOf(ext).lastAdditionalHttpHeaders)
        assertNotEquals("BankApp", ext.settings.userAgentString)

        // The first intercept hit is consumed; after it the capture is over, and the same URL is
        // no longer intercepted.
        assertTrue(client.shouldOverrideUrlLoading(ext, request("https://cb.example/oauth?code=1")))
        assertFalse(client.shouldOverrideUrlLoading(ext, request("https://cb.example/oauth?code=2")))
    }

    @Test
    fun externalContentShowsWithoutJavaScriptAndBackWalksItsHistoryThenClosesIt() {
        val kit = Kit.start().get()
        // External content opened outside OAuth runs with JavaScript off.
        kit.context().loadExternalUrl("https://vendor.example/terms")
        Kit.idle()
        val ext = kit.external()
        // Two history entries make the first back press go back rather than close.
        shadowOf(ext).pushEntryToHistory("https://vendor.example/terms")
        shadowOf(ext).pushEntryToHistory("https://vendor.example/terms/more")

        assertTrue(kit.externalShown())
        assertFalse(ext.settings.javaScriptEnabled)
        val ssl = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // An SSL error in external content cancels the request.
        shadowOf(ext).webViewClient.onReceivedSslError(ext, ssl, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://vendor.example/"))
        assertTrue(Shadow.extract<ShadowSslErrorHandler>(ssl).wasCancelCalled())
        // The first back press steps back in the external history and leaves the view shown.
        @Suppress("DEPRECATION") kit.onBackPressed()
        assertEquals(1, shadowOf(ext).goBackInvocations)
        assertTrue(kit.externalShown())
        // The second press closes the external view, while LinkKit itself keeps running.
        @Suppress("DEPRECATION") kit.onBackPressed()
        assertFalse(kit.externalShown())
        assertFalse(kit.isFinishing)
    }
}
