package com.calritra.electricity.util

import android.content.SharedPreferences

/**
 * Manager for reading/writing configuration options to the shared preferences of the application.
 */
class SharedPreferencesManager(
    val sharedPreferences: SharedPreferences
){ }
