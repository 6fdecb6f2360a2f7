/*
 * Handles the external web view's page hooks: each page start shows its URL in the shared toolbar
 * and steps back off a blank page, and each certificate error cancels the load and logs the
 * error's primary kind.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

/**
 * Open implementation of Android's WebViewClient.
 * This client is used by the external WebView and handles known hooks of WebViews.
 */
open class ExternalWebViewClient(open val kitContext: KitContext) : WebViewClient() {
  open val logPrefix: String
    get() = LOG_PREFIX

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    super.onPageStarted(view, url, favicon)

    kitContext.toolbarTextView.text = url ?: ""

    // The match is a substring test, so any URL containing about:blank triggers goBack.
    if (url?.contains(BLANK_PAGE_URL) == true) {
      kitContext.externalWebView.goBack()
    }
  }

  override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
    // The page with the failed certificate is never loaded.
    handler?.cancel()
    // Cancel runs first, so the load stops even when no error object is given; only the log is
    // skipped then.
    error ?: return

    // For example, SSL_EXPIRED maps to the expired text, and any code not listed falls to the
    // generic text.
    val errorDescription =     when (error.primaryError) {
      SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID - The date of the certificate is invalid"
      SslError.SSL_EXPIRED -> "SSL_EXPIRED - The certificate has expired"
      SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED - The certificate authority is not trusted"
      SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH - Hostname mismatch"
      SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID - The certificate is not yet valid"
      else -> "SSL_INVALID - A generic error occurred"
    }

    EnodeLog.e("$logPrefix SSL Error received: $errorDescription")
  }

  companion object {
    private const val LOG_PREFIX = "[ExternalWebViewClient]"
    const val BLANK_PAGE_URL = "about:blank"
  }
}
