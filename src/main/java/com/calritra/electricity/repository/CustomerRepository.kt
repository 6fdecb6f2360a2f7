/*
 * Exposes the preferences manager and the key whose stored customer id is read as a Long.
 */
package com.calritra.electricity.repository

import com.calritra.electricity.util.SharedPreferencesManager

class CustomerRepository(
    val sharedPreferencesManager: SharedPreferencesManager
) {
    companion object {
        const val PREF_KEY_CUSTOMER_ID = "customerId"
    }
}
