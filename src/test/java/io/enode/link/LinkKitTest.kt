/*
 * Checks how LinkKit starts and how it ends. At start, it checks the bound service, the page
 * LinkKit loads and the WebView's settings. At the end, it checks the result code and extras for a
 * bad token, a backend error, an SSL error, the back key and the redirect URI. Each case starts
 * its own LinkKit through Kit.start and drives the WebViewClient directly. The last test checks
 * how LinkTokenData splits the token's state.
 */
package io.enode.link

import android.app.Activity
import android.net.http.SslError
import android.webkit.CookieManager
import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.link
import io.enode.link.Kit.request
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.model.LinkTokenData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class LinkKitTest {
    @After
    fun tearDown() = stopKoin()

    /**
     * The error code LinkKit put in its result intent, or null when there is no result intent.
     */
    private fun LinkKit.error() = shadowOf(this).resultIntent?.getStringExtra(LinkKit.ERROR_CODE)

    @Test
    fun startBindsTheServiceAndLoadsTheLinkUrlOnTheOverriddenHost() {
        val kit = Kit.start(override = "localhost:3000").get()

        // Exactly one service connection is bound at start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
        val url = shadowOf(kit.link()).lastLoadedUrl
        // The override host replaces the portal host, while https and the /s/ path stay.
        assertTrue(url, url.startsWith("https://localhost:3000/s/"))
        // The WebView holds the SDK's version cookie for the loaded URL.
        assertEquals("enode-sdk=Android-v1.0.0", CookieManager.getInstance().getCookie(url))
        assertTrue(kit.link().settings.javaScriptEnabled)
        assertTrue(shadowOf(kit.link()).getJavascriptInterface("AndroidBluetooth") is BluetoothInterface)
        assertTrue(shadowOf(kit.link()).getJavascriptInterface("AndroidOAuth") is OAuthInterface)
        assertFalse(kit.isFinishing)
    }

    @Test
    fun aMissingOrMalformedTokenEndsCanceledWithItsCode() {
        // With no token extra, LinkKit cancels with missingLinkToken and finishes.
        val missing = Kit.start(token = null).get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).resultCode)
        assertEquals("missingLinkToken", missing.error())
        assertTrue(missing.isFinishing)

        // A string that LinkTokenData.fromBase64 rejects, as the last test shows, ends with
        // malformedLinkToken.
        val malformed = Kit.start(token = "bm90IGpzb24=").get()
        assertEquals("malformedLinkToken", malformed.error())
        assertTrue(malformed.isFinishing)
    }

    @Test
    fun backendErrorsSslErrorsAndBackEndCanceledWithTheirCode() {
        val backend = Kit.start().get()
        val client = shadowOf(backend.link()).webViewClient
        // An error query parameter ends LinkKit with that code, and error_description is passed on
        // decoded, with %20 becoming a space.
        assertTrue(client.shouldOverrideUrlLoading(backend.link(),
            request("https://link.portal.vendor.example/cb?error=denied&error_description=No%20access")))
        assertEquals("denied", backend.error())
        assertEquals("No access", shadowOf(backend).resultIntent.getStringExtra(LinkKit.ERROR_DETAILS))

        val ssl = Kit.start().get()
        // The SSL error arrives with a null handler, and the result is still sslError.
        shadowOf(ssl.link()).webViewClient.onReceivedSslError(ssl.link(), null,
            SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://link.portal.vendor.example/"))
        assertEquals("sslError", ssl.error())

        val back = Kit.start().get()
        @Suppress("DEPRECATION") back.onBackPressed()
        assertEquals("cancelledByUser", back.error())
        assertTrue(back.isFinishing)
    }

    @Test
    fun reachingTheRedirectUriEndsOkWithIt() {
        val kit = Kit.start().get()

        assertTrue(shadowOf(kit.link()).webViewClient.shouldOverrideUrlLoading(kit.link(), request("app://done?code=1")))

        assertEquals(Activity.RESULT_OK, shadowOf(kit).resultCode)
        assertEquals("app://done", shadowOf(kit).resultIntent.getStringExtra(LinkKit.REDIRECT_URI))
        assertTrue(kit.isFinishing)
    }

    @Test
    fun onlyVendorPortalNavigationsAreReloadedOnTheOverrideHost() {
        val kit = Kit.start(override = "localhost:3000").get()
        val client = shadowOf(kit.link()).webViewClient

        // With an override, a portal URL on a subdomain, eu here, is reloaded on the override
        // host, keeping path and query, and the navigation is consumed.
        assertTrue(client.shouldOverrideUrlLoading(kit.link(), request("https://eu.portal.vendor.example/a?b=1")))
        assertEquals("https://localhost:3000/a?b=1", shadowOf(kit.link()).lastLoadedUrl)
        // Any other host is left to the WebView, and nothing is reloaded.
        assertFalse(client.shouldOverrideUrlLoading(kit.link(), request("https://bank.example/a")))
        assertEquals("https://localhost:3000/a?b=1", shadowOf(kit.link()).lastLoadedUrl)

        val plain = Kit.start().get()
        // Without an override, even portal navigations pass through untouched.
        assertFalse(shadowOf(plain.link()).webViewClient.shouldOverrideUrlLoading(plain.link(),
            request("https://eu.portal.vendor.example/a")))
    }

    @Test
    fun tokenStateIsSplitIntoUserClientAndTokenOrLeftEmpty() {
        val b64 = Kit::b64
        // For the state a%40b:c@client:tok, the user part is percent-decoded, so %40 becomes @.
        // The client and token follow the unescaped @ and the colon.
        val data = LinkTokenData.fromBase64(Kit.token(api = "https://api.example", state = b64("a%40b:c@client:tok")))!!
        assertEquals("a@b:c", data.stateData.userId)
        assertEquals("client", data.stateData.clientId)
        assertEquals("tok", data.stateData.token)
        assertEquals("https://api.example", data.baseUrl)
        assertEquals("app://done", data.urlData.redirectUri)

        // An extra unescaped @ leaves the client empty, and an extra colon leaves the user empty;
        // neither case makes fromBase64 return null.
        assertEquals("", LinkTokenData.fromBase64(Kit.token(state = b64("a@b@client:tok")))!!.stateData.clientId)
        assertEquals("", LinkTokenData.fromBase64(Kit.token(state = b64("a@client:tok:x")))!!.stateData.userId)
        // A token that does not parse gives null.
        assertNull(LinkTokenData.fromBase64("bm90IGpzb24="))
    }
}
