/*
 * Buffers error and info log messages in a concurrent queue and ships them as one JSON POST on a
 * dedicated background thread. Each e() or i() call enqueues a message and restarts a five-second
 * delay, so a burst of logging leads to one upload once it goes quiet; flushImmediate() cancels
 * that delay and uploads right away. initialize() sets the base URL and the value sent in the
 * Authorization header; until it runs, flushes send nothing and messages pile up. Messages leave
 * the queue only after a 204 response.
 */
package io.enode.link.util

import android.os.Handler
import android.os.HandlerThread
import io.enode.link.model.LogRequest
import io.enode.link.model.LogRequest.LogMessage
import java.io.DataOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json

public object EnodeLog {
    private var linkState: String? = null
    private var baseUrl: String? = null
    private const val LOG_PREFIX = "[EnodeLog]"

    /**
     * Created on first use. flush() is only ever run from runnables posted here, so uploads run
     * one at a time on this single thread.
     */
    private val handler by lazy {
        val handlerThread = HandlerThread(javaClass.name + "_Thread")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    private val queue = ConcurrentLinkedQueue<LogMessage>()

    fun initialize(baseUrl: String, state: String) {
        this.baseUrl = baseUrl
        this.linkState = state
    }

    fun flushImmediate() {
        synchronized(this) {
            handler.removeCallbacksAndMessages(null)
            handler.post {
                flush()
            }
        }
    }

    private fun debouncedFlush() {
        synchronized(this) {
            // Each new message pushes the upload back: messages at t=0s and t=3s lead to a single
            // flush at t=8s.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                flush()
            }, 5000)
        }
    }

    private fun flush() {
        // Skips building a request when nothing is queued.
        if (queue.isEmpty()) return
        synchronized(queue) {
            handler.removeCallbacksAndMessages(null)
            // This snapshot fixes how many messages the request carries, and the 204 branch
            // removes exactly that many from the head.
            val messages = queue.toList()
            val payload = Json.encodeToString(
                LogRequest.serializer(),
                LogRequest(
                    "1.0.0",
                    messages
                )
            ).toByteArray(StandardCharsets.UTF_8)

            // Nothing can be shipped before initialize() has set the endpoint
            val baseUrl = this.baseUrl ?: return

            try {
                val httpsURLConnection: HttpsURLConnection =
                    URL("${baseUrl}/link/logs").openConnection() as HttpsURLConnection
                httpsURLConnection.requestMethod = "POST"
                httpsURLConnection.connectTimeout = 10000
                httpsURLConnection.setRequestProperty("charset", "utf-8")
                httpsURLConnection.setRequestProperty("Content-Length", payload.size.toString())
                httpsURLConnection.setRequestProperty("Content-Type", "application/json")
                linkState?.let {
                    httpsURLConnection.setRequestProperty("Authorization", "Basic ${it}")
                }

                // The body length is declared up front, matching the Content-Length set above, so
                // the body is streamed rather than buffered.
                httpsURLConnection.setFixedLengthStreamingMode(payload.size)
                httpsURLConnection.doOutput = true

                val outputStream = DataOutputStream(httpsURLConnection.outputStream)
                outputStream.write(payload)
                outputStream.flush()

                val responseCode = httpsURLConnection.responseCode
                // Only a 204 removes the sent messages, not ones logged during the upload; any
                // other outcome keeps them for a later flush.
                if (responseCode == 204) {
                    repeat(messages.size) { queue.poll() }
                } else if (responseCode == 401) {
                    // Unauthorized: keep the logs queued without reporting an error
                } else {
                    // This error is itself queued and debounced, so it goes out with the kept
                    // messages on a later attempt.
                    e(
                        "${LOG_PREFIX} Unable to flush logs, re-queueing",
                        Exception("Enode API rejected logs shipment with ${httpsURLConnection.responseCode} (${httpsURLConnection.responseMessage})")
                    )
                }

                httpsURLConnection.disconnect()
            } catch (e: Exception) {
                e(
                    "${LOG_PREFIX} Log shipment connection failed",
                    e
                )
                // The logs stay queued for the next flush
            }
        }
    }

    /**
     * When a throwable is given, its full stack trace is stored as text alongside the message;
     * otherwise that field stays null.
     */
    fun e(message: String, throwable: Throwable? = null) {
        queue.add(
            LogMessage(
                message,
                LogMessage.Level.ERROR,
                System.currentTimeMillis(),
                throwable?.let {
                    val sw = StringWriter()
                    val pw = PrintWriter(sw)
                    it.printStackTrace(pw)
                    pw.flush();
                    sw.toString();
                }
            )
        )
        debouncedFlush()
    }

    fun i(message: String) {
        queue.add(
            LogMessage(
                message,
                LogMessage.Level.INFO,
                System.currentTimeMillis()
            )
        )
        debouncedFlush()
    }
}
