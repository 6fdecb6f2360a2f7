package io.enode.link.ui

import io.enode.link.model.OAuthCaptureConfig

/**
 * Allows us to pass feedback regarding the current oauth capture process
 * to the listening party.
 *
 */
internal interface OAuthCaptureListener {
    /**
     * Called when the oauth capture process has finished. Where
     * [returnUrl] is the URL to load in the Link UI WebView.
     *
     */
    fun onOAuthCaptureFinished(returnUrl: String) {}

    /**
     * Called when the oauth capture process has been cancelled.
     *
     */
    fun onOAuthCaptureCancelled(error: OAuthWebViewClient.OAuthCaptureError) {}

    /**
     * Called when the oauth capture process has started.
     *
     */
    fun onOAuthCaptureStarted(config: OAuthCaptureConfig) {}
}
