package com.calritra.electricity.usecase

import com.calritra.electricity.util.SharedPreferencesManager

/**
 * Gives access to the stored whitelisted URLs that extend the base whitelisted URLs.
 */
class WhitelistedUrlUseCase(
    val sharedPreferencesManager: SharedPreferencesManager
){
    companion object {
        /**
         * The stored value under this key is a JSON array of URL strings.
         */
        const val WHITELISTED_URL_KEY = "whitelisted_urls_v1"
    }
}
