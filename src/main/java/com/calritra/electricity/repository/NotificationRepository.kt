/*
 * Exposes the preferences manager and the key that the newest push token is written under.
 */
package com.calritra.electricity.repository

import com.calritra.electricity.util.SharedPreferencesManager

class NotificationRepository(
    val sharedPreferencesManager: SharedPreferencesManager
) {
    companion object {
        const val PREF_KEY_FB_TOKEN = "fbToken"
    }
}
