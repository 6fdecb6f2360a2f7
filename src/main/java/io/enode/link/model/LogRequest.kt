/*
 * Serializable payload that batches log messages under a version string, each message with a
 * level, a millisecond timestamp and an optional stack trace.
 */
package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class LogRequest(
    val version: String,
    val messages: List<LogMessage>,
    @EncodeDefault
    val platform: String = "android",
) {
    @Serializable
    @Keep
    data class LogMessage(
        val msg: String,
        val level: Level,
        val timestampMs: Long,
        val stackTrace: String? = null,
    ) {
        enum class Level { INFO, ERROR }
    }
}
