/*
 * Reacts to each AppState emitted by a LiveData by making one of the activity's three fragments
 * visible and hiding the other two in a single fragment transaction. The fragments are read from
 * the activity on every change. A null state changes nothing and leaves the current visibility as
 * it was.
 */
package com.calritra.electricity.ui

import androidx.lifecycle.Observer

import timber.log.Timber

class AppStateObserver(
    private val activity: MainActivity
) : Observer<AppState?> {
    override fun onChanged(value: AppState?) {
        val loginFragment = activity.loginFragment
        val splashFragment = activity.splashFragment
        val webViewFragment = activity.webViewFragment
        when (value) {
            AppState.SPLASH -> {
                Timber.tag(activity.logTag).i("AppState.SPLASH")
                // commit() schedules the transaction rather than running it at once, so the switch
                // takes effect on a later main-thread pass.
                activity.supportFragmentManager
                    .beginTransaction()
                    .show(splashFragment)
                    .hide(loginFragment)
                    .hide(webViewFragment)
                    .commit()
            }
            AppState.LOGIN -> {
                Timber.tag(activity.logTag).i("AppState.LOGIN")
                activity.supportFragmentManager
                    .beginTransaction()
                    .show(loginFragment)
                    .hide(splashFragment)
                    .hide(webViewFragment)
                    .commit()
            }
            AppState.WEBVIEW -> {
                Timber.tag(activity.logTag).i("AppState.WEBVIEW")
                activity.supportFragmentManager
                    .beginTransaction()
                    .show(webViewFragment)
                    .hide(splashFragment)
                    .hide(loginFragment)
                    .commit()
            }
            else -> {}
        }
    }
}
