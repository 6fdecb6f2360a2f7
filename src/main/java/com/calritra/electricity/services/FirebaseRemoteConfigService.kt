/*
 * Seeds Firebase Remote Config with defaults from an XML resource as soon as it is constructed.
 * Calling updateConfig fetches and activates remote values, then copies the whitelisted_urls
 * string into shared preferences under WhitelistedUrlUseCase's key.
 */
package com.calritra.electricity.services

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.calritra.electricity.usecase.WhitelistedUrlUseCase
import min.ge.energi.R

class FirebaseRemoteConfigService(
    private val whitelistedUrlUseCase: WhitelistedUrlUseCase
) {

    init {

        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

    }

    fun updateConfig() {
        val remoteConfig = Firebase.remoteConfig
        // Preferences change only in the success listener, so a failed fetch leaves the earlier
        // stored list in place.
        remoteConfig.fetchAndActivate().addOnSuccessListener {

            whitelistedUrlUseCase.sharedPreferencesManager.sharedPreferences.edit()
                .putString(
                    WhitelistedUrlUseCase.WHITELISTED_URL_KEY,
                    remoteConfig.getString("whitelisted_urls")
                )
                .apply()

        }
    }
}
