/*
 * A plain three-value enum that carries no data or behaviour of its own.
 */
package com.calritra.electricity.ui

/**
 * Which of the three fragments MainActivity shows.
 */
enum class AppState {
    SPLASH,
    LOGIN,
    WEBVIEW
}
