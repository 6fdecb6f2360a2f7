/*
 * Checks which of the three fragments the main Activity shows, driven by the AppState value and by
 * WebView client events. shown lists the visible fragment names. A page start brings up the splash
 * only after a delay and only until a page has finished, and the login screen follows a login URL
 * only right after an access_denied error page. The tests advance the looper in exact steps to pin
 * these timings.
 */
package com.calritra.electricity.ui

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.client
import com.calritra.electricity.idle
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.shown
import com.calritra.electricity.stopApp
import com.calritra.electricity.webView
import min.ge.energi.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidHost::class)
class ScreensTest {
    private val app = "https://app.powerco.example/"
    private val login = "https://id.powerco.example/connect/authorize?client_id=app"

    @After
    fun tearDown() = stopApp()

    @Test
    fun appStateAndAppPagesShowOneScreen() {
        val a = launch(chrome = true).get()
        // Each AppState value shows exactly one matching fragment.
        for ((state, screen) in listOf(AppState.SPLASH to "SplashFragment", AppState.LOGIN to "LoginFragment",
                AppState.WEBVIEW to "WebViewFragment")) {
            a.appStateViewModel.state.value = state
            idle()
            assertEquals(listOf(screen), a.shown)
        }
        a.client.onPageStarted(a.webView, app, null)
        // The splash waits 500 ms after a page start: at 499 ms the WebView is still shown, one
        // more millisecond brings the splash.
        idle(499)
        assertEquals(listOf("WebViewFragment"), a.shown)
        idle(1)
        assertEquals(listOf("SplashFragment"), a.shown)
        // A finished page brings back the WebView fragment.
        a.client.onPageFinished(a.webView, app)
        idle()
        assertEquals(listOf("WebViewFragment"), a.shown)
        // An access_denied error page followed by a login URL switches to the login screen.
        a.client.onPageFinished(a.webView, "${app}error?error=access_denied")
        a.client.shouldOverrideUrlLoading(a.webView, login)
        idle()
        assertEquals(listOf("LoginFragment"), a.shown)
    }

    @Test
    fun noSplashOnceAPageFinishedAndNoLoginWithoutAccessDenied() {
        val a = launch(chrome = true).get()
        // Once a page has finished, later page starts never show the splash.
        a.client.onPageFinished(a.webView, app)
        a.client.onPageStarted(a.webView, app, null)
        // Without an access_denied page first, a login URL stays in the WebView.
        a.client.shouldOverrideUrlLoading(a.webView, login)
        a.client.onPageFinished(a.webView, "${app}error?error=access_denied")
        // A page start after the access_denied page clears it, so the next login URL also stays in
        // the WebView.
        a.client.onPageStarted(a.webView, app, null)
        a.client.shouldOverrideUrlLoading(a.webView, login)
        idle(500)
        assertEquals(listOf("WebViewFragment"), a.shown)
    }

    @Test
    fun loginScreenShowsTheVersionAndItsButtonLoadsTheApp() {
        val controller = launch()
        val a = controller.get()
        // Opening the signout link is how the test reaches the login screen.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nogemin:/signout-ge")))
        idle()
        assertEquals(listOf("LoginFragment"), a.shown)
        val view = a.loginFragment.requireView()
        // The label shows the version name and version code.
        assertEquals("Versjon: 3.1.3 (1312)", view.findViewById<TextView>(R.id.infotext).text)
        // The login button loads the app root in the WebView.
        view.findViewById<Button>(R.id.loginbutton).performClick()
        assertEquals("https://app.powerco.example", a.loaded)
    }
}
