/*
 * Exposes the preferences manager and the key that MyFirebaseService reads the web token under.
 */
package com.calritra.electricity.repository

import com.calritra.electricity.util.SharedPreferencesManager

class AuthenticationRepository(
    val sharedPreferencesManager: SharedPreferencesManager
) {
    companion object {
        const val PREF_KEY_WEB_TOKEN = "web_token_key_v2"
    }
}
