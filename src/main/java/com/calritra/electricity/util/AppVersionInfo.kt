package com.calritra.electricity.util

/**
 * Get the current information about the app. Just call toString() on this object or use inside a
 * string concatenation.
 */
class AppVersionInfo {
    /**
     * These values are fixed text, not read from the installed package.
     */
    override fun toString(): String = "App version code: 1312;" +
            "App version name: 3.1.3;" +
            "Application id: com.example.powerapp"
}
