package com.calritra.electricity.util

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Creates an implementation of [CookieJar] which backs cookies with an [android.webkit.CookieManager]
 */
class WebkitCookieManager(
    private val cookieManager: CookieManager
) : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Read any cookies for the whole domain via exported cookie string, e.g.
        // "cookie1=value1; cookie2=\"value2; value3"! cookie3=foo; cookie4=4"
        val exportedCookies = cookieManager.getCookie(url.toString()) ?: return emptyList()

        // Parts that Cookie.parse rejects become null and are dropped.
        return exportedCookies.split("; ")
            .mapNotNull { Cookie.parse(url, it) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each cookie is stored separately in its Set-Cookie form under this URL.
        cookies.forEach { cookieManager.setCookie(url.toString(), it.toString()) }
    }
}
