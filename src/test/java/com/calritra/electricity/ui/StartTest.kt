package com.calritra.electricity.ui

import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.calritra.electricity.AndroidHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class StartTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun startShowsTheWebFragmentLoadingTheAppUrl() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("WebViewFragment"),
            activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        val webView = activity.webViewFragment.binding.webView
        assertEquals("https://app.powerco.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" PowerCo Min Side Android/3.1.3"))
    }
}
