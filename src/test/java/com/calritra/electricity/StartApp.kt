/*
 * Runs like a test under AndroidHost but asserts nothing. It prints the Application class, the
 * launched activity, the class names of the visible fragments and the WebView's last loaded URL,
 * which is null when nothing was loaded.
 */
package com.calritra.electricity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The app's start (README): Android hosts this app, and here Robolectric is that host. It creates
 * the Application named in the manifest, launches the manifest's launcher activity (on a device
 * without Chrome) and prints what the screen shows. Not part of the test suite.
 */
@RunWith(AndroidHost::class)
class StartApp {
    @Test
    fun start() {
        val activity = launch().get()

        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("Visible fragment: ${activity.shown.joinToString()}")
        println("WebView loaded: ${activity.loaded}")
    }
}
