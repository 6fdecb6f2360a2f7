package io.enode.link.model

import androidx.annotation.Keep

/**
 * Error codes used in the Link SDK
 */
class ErrorCodes {
    /**
     * Each code's value equals its constant name, so callers match errors by comparing against
     * these exact strings.
     */
    @Keep
    companion object {
        /**
         * User cancelled the flow
         */
        const val cancelledByUser = "cancelledByUser"

        /**
         * Link token is malformed
         */
        const val malformedLinkToken = "malformedLinkToken"

        /**
         * Link token is missing
         */
        const val missingLinkToken = "missingLinkToken"

        /**
         * An SSL error occurred
         */
        const val sslError = "sslError"

        /**
         * WebView is not installed on the device
         */
        const val webViewNotInstalled = "webViewNotInstalled"
    }
}
