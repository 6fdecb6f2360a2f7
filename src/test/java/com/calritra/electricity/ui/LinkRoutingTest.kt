/*
 * Exercises shouldOverrideUrlLoading on the main Activity's WebView client. A return of true means
 * the app handled the URL itself, and false lets the WebView load it. route() calls that method,
 * and started takes the next activity the app launched, so each check pairs the return value with
 * what was started: LinkKit, the dialer, mail, the login screen, custom tabs when launched with
 * chrome, or another app. Further tests pin the order of the host and path checks, how a LinkKit
 * result returns to the page, and the merged whitelist.
 */
package com.calritra.electricity.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.client
import com.calritra.electricity.idle
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.shown
import com.calritra.electricity.stopApp
import com.calritra.electricity.ui.web.WebViewModel
import com.calritra.electricity.util.defaultWhitelistedUrls
import com.calritra.electricity.webView
import io.enode.link.LinkKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class LinkRoutingTest {
    /**
     * A link-user URL on the app host that carries the token abc and a callback URI.
     */
    private val enode = "https://app.powerco.example/app/linkuser/enode?linkToken=abc&callbackUri=powerapp://linked"
    /**
     * A getter, not a stored value: each read takes the next started activity off the shadow
     * queue, and it gives null when none is left.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun MainActivity.route(url: String) = client.shouldOverrideUrlLoading(webView, url)

    @After
    fun tearDown() = stopApp()

    @Test
    fun linksGoInsideToLinkKitOrToOtherApps() {
        val a = launch().get()
        // Handled inside the app by starting LinkKit with the token from the query.
        assertTrue(a.route(enode))
        val linkKit = started
        assertEquals(LinkKit::class.java.name, linkKit.component!!.className)
        assertEquals("abc", linkKit.getStringExtra("LinkToken"))
        // A plain page on the app host loads in the WebView.
        assertFalse(a.route("https://app.powerco.example/overview"))
        assertTrue(a.route("tel:12345678"))
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertTrue(a.route("mailto:kunde@powerco.example"))
        assertEquals(Intent.ACTION_SENDTO, started.action)
        // An authorize URL on the login host is taken over, then loaded again after switching to
        // LoginFragment.
        assertTrue(a.route("https://login.powerco.example/connect/authorize?client_id=app"))
        idle()
        assertEquals(listOf("LoginFragment"), a.shown)
        assertEquals("https://login.powerco.example/connect/authorize?client_id=app", a.loaded)
        // A page on the id host stays in the WebView and brings WebViewFragment back.
        assertFalse(a.route("https://id.powerco.example/account"))
        idle()
        assertEquals(listOf("WebViewFragment"), a.shown)
        assertTrue(a.route("https://other.example/page"))
        // Intents are compared through toUri(0) because Intent does not override equals.
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page")).toUri(0), started.toUri(0))

        // A link that no installed app opens leaves the app on its page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // The URL still counts as handled, so the WebView does not try to load it.
        assertTrue(a.route("market://details?id=example"))
    }

    @Test
    fun withChromeLoginAndLogoutOpenCustomTabs() {
        // With chrome = true, both the authorize and endsession URLs leave the WebView for a
        // custom tab bound to a session, and the WebView is left on about:blank.
        val a = launch(chrome = true).get()
        for (url in listOf("https://id.powerco.example/connect/authorize?client_id=app",
                "https://id.powerco.example/connect/endsession?id_token_hint=t")) {
            assertTrue(a.route(url))
            val tab = started
            assertEquals(Uri.parse(url), tab.data)
            assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        }
        assertEquals("about:blank", a.loaded)
    }

    @Test
    fun handleUriChecksRunInOrder() {
        val a = launch().get()
        // The link-user path only counts on the app host, so the host is checked before the path.
        assertFalse(a.route("https://id.powerco.example/app/linkuser/enode?linkToken=abc"))
        // An empty linkToken is still swallowed, yet nothing is started.
        assertTrue(a.route("https://app.powerco.example/app/linkuser/enode?linkToken=&callbackUri=x"))
        assertNull(started)
        // Authorize and endsession paths on the app host are not login URLs and load normally.
        assertFalse(a.route("https://app.powerco.example/connect/authorize?client_id=app"))
        assertFalse(a.route("https://app.powerco.example/connect/endsession"))
        // A login-host URL with a callback query goes out to another app while the WebView returns
        // to the app root.
        assertTrue(a.route("https://login.powerco.example/connect/authorize?callback=1"))
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app.powerco.example", a.loaded)
    }

    @Test
    fun linkKitResultGoesBackToThePage() {
        val a = launch().get()
        // Each LinkKit result code maps to a query added to the callback page: none for OK,
        // error=canceled for cancel, and a technical error with a message for any other code.
        for ((code, query) in listOf(Activity.RESULT_OK to "", Activity.RESULT_CANCELED to "?error=canceled",
                Activity.RESULT_FIRST_USER to "?error=technical_error&error_message=Failed to link Enode")) {
            a.route(enode)
            // Hands the LinkKit intent's result back to the Activity, as the system would.
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, code, null)
            idle()
            assertEquals("https://app.power.example/linked$query", a.loaded)
            // The callback is cleared after use, so each loop starts from a fresh route.
            assertNull(a.callbackUri)
        }
    }

    @Test
    fun remoteConfigWhitelistIsMergedAndKeptInside() {
        val a = launch().get()
        assertFalse(a.route("https://app.power.example/invoices"))
        // The remote host is added to the default list, and a page on it stays inside the WebView.
        assertEquals(defaultWhitelistedUrls + "app.power.example", a.getViewModel<WebViewModel>().whitelistedUrls)
    }
}
