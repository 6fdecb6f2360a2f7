package com.calritra.electricity.util

import android.os.Build

/**
 * Get the relevant Android information. Just call toString() or use inside a string concatenation.
 */
class AndroidVersionInfo {
    /**
     * Fields are joined by semicolons with no space after them.
     */
    override fun toString(): String = "Android version: ${Build.VERSION.RELEASE};" +
            "Android SDK version: ${Build.VERSION.SDK_INT};" +
            "Device: ${Build.DEVICE}"
}
