/*
 * Sends ACTION_VIEW intents to the running main Activity through newIntent and checks which app
 * page loads or which screen shows. open() delivers the intent, idles the looper so the posted
 * work runs, and returns the same Activity. One launch therefore serves a chain of links, and each
 * check sees the state left by the one before.
 */
package com.calritra.electricity.ui

import android.content.Intent
import android.net.Uri
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.idle
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.shown
import com.calritra.electricity.stopApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.android.controller.ActivityController

@RunWith(AndroidHost::class)
class RedirectTest {
    /**
     * A null url sends an intent with no data.
     */
    private fun ActivityController<MainActivity>.open(url: String?): MainActivity {
        newIntent(Intent(Intent.ACTION_VIEW, url?.let(Uri::parse)))
        idle()
        return get()
    }

    @After
    fun tearDown() = stopApp()

    @Test
    fun redirectLinksLoadAppPagesAndSwitchScreens() {
        val c = launch()
        // The path after the app scheme is loaded on the app host.
        assertEquals("https://app.powerco.example/x", c.open("nogemin:/x").loaded)
        assertEquals(listOf("LoginFragment"), c.open("nogemin:/signout-ge").shown)
        assertEquals(listOf("WebViewFragment"), c.open("nogemin:/signin-ge").shown)
        // A link to another host loads nothing, and neither does the data-less intent: loaded
        // still holds the signin-ge page from the link before.
        c.open("https://evil.example/x")
        assertEquals("https://app.powerco.example/signin-ge", c.open(null).loaded)
    }

    @Test
    fun onlyTheAppHostItselfPasses() {
        val c = launch()
        // Worked cases: "?tab=1" is added straight after the host, an empty link or
        // ".evil.example/x" gives the bare host, and "//signin-enode" becomes a path.
        assertEquals("https://app.powerco.example?tab=1", c.open("nogemin:?tab=1").loaded)
        assertEquals("https://app.powerco.example", c.open("nogemin:").loaded)
        assertEquals("https://app.powerco.example", c.open("nogemin:.evil.example/x").loaded)
        assertEquals("https://app.powerco.example/signin-enode?code=1", c.open("nogemin://signin-enode?code=1").loaded)
    }

    @Test
    fun linksHoldingNullLoadToo() {
        val c = launch()
        // Paths containing "null" inside a word still load in full.
        assertEquals("https://app.powerco.example/innstillinger/nullstill-passord",
            c.open("nogemin:/innstillinger/nullstill-passord").loaded)
        assertEquals("https://app.powerco.example/avtaler/annullert", c.open("nogemin:/avtaler/annullert").loaded)
    }
}
