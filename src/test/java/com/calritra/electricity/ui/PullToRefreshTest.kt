/*
 * Checks the pull-to-refresh gesture over the WebView, the reload after a long pause, and back
 * navigation. touch() sends a synthetic MotionEvent to the WebView and reports whether the
 * SwipeRefreshLayout is enabled afterwards, which is how the tests read the Activity's decision
 * about each gesture. The refresh listener is read by reflection from SwipeRefreshLayout's private
 * mListener field, because the layout has no getter for it.
 */
package com.calritra.electricity.ui

import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.client
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.stopApp
import com.calritra.electricity.webView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidHost::class)
class PullToRefreshTest {
    private val MainActivity.refresh get() = webViewFragment.binding.swipeToRefresh

    private fun MainActivity.touch(action: Int, x: Float, y: Float): Boolean {
        // Event and down times are zero and meta state is 0; only the action and position matter
        // here.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        return refresh.isEnabled
    }

    @After
    fun tearDown() = stopApp()

    @Test
    fun aVerticalPullRefreshesThePageAndAFinishedPageStopsTheSpinner() {
        val a = launch().get()
        a.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // From the down at (100,100), a move of dx 30 and dy 80 enables refresh.
        assertTrue(a.touch(MotionEvent.ACTION_MOVE, 130f, 180f))
        // Refresh reloads the WebView's current history entry.
        shadowOf(a.webView).pushEntryToHistory("https://app.powerco.example/invoices")
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(a.refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("https://app.powerco.example/invoices", a.loaded)
        a.refresh.isRefreshing = true
        // A finished page clears the spinner.
        a.client.onPageFinished(a.webView, "https://app.powerco.example/invoices")
        assertFalse(a.refresh.isRefreshing)
    }

    @Test
    fun onlyAMostlyVerticalPullEnablesRefreshAndThePageCanDisableIt() {
        val a = launch().get()
        a.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // From (100,100): dx 70, dy 80 disables refresh; dx 50, dy 50 enables it; dx 0, dy 49
        // disables it.
        assertFalse(a.touch(MotionEvent.ACTION_MOVE, 170f, 180f))
        assertTrue(a.touch(MotionEvent.ACTION_MOVE, 150f, 150f))
        assertFalse(a.touch(MotionEvent.ACTION_MOVE, 100f, 149f))
        // Lifting the finger enables refresh again.
        assertTrue(a.touch(MotionEvent.ACTION_UP, 100f, 149f))
        // A current URL carrying disablePullToRefresh=true keeps refresh off even for a straight
        // pull of dy 100.
        shadowOf(a.webView).pushEntryToHistory("https://app.powerco.example/map?disablePullToRefresh=true")
        a.touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        assertFalse(a.touch(MotionEvent.ACTION_MOVE, 100f, 200f))
    }

    @Test
    @Config(instrumentedPackages = ["com.calritra.electricity.ui.MainActivity"]) // its clock follows the looper's
    fun backWalksHistoryBeforeLeavingAndAResumeAfter15MinutesReloads() {
        // The controller is kept to drive pause and resume by hand.
        val controller = launch()
        val a = controller.get()
        val web = shadowOf(a.webView)
        controller.pause()
        // A gap of exactly 15 minutes does not reload.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        controller.resume()
        assertEquals(0, web.reloadInvocations)
        controller.pause()
        // One millisecond more does; the gap runs from the latest pause, since the second pause
        // started a new count.
        ShadowSystemClock.advanceBy(Duration.ofMillis(15 * 60_000 + 1))
        controller.resume()
        assertEquals(1, web.reloadInvocations)

        // While the WebView has history, back goes back a page and keeps the Activity open.
        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        // With no history left, back finishes the Activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
