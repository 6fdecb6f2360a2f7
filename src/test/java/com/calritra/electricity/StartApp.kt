package com.calritra.electricity

import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.calritra.electricity.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start (README): Android hosts this app, and here Robolectric is that host. It creates
 * the Application named in the manifest, launches the manifest's launcher activity and prints what
 * the screen shows. Not part of the test suite.
 */
@RunWith(AndroidHost::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A device without Chrome: its Custom Tabs service cannot be bound.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("Application: ${app.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("Visible fragment: " + activity.supportFragmentManager.fragments.filter { it.isVisible }
            .joinToString { it.javaClass.simpleName })
        println("WebView loaded: ${shadowOf(activity.webViewFragment.binding.webView).lastLoadedUrl}")
    }
}
