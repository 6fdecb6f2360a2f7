/*
 * Holds the bytes for one descriptor write, its completion callback and two attempt counters.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep

@Keep
data class WriteDescriptorJob(val callback: (Exception?) -> Unit, val data: ByteArray, val valueAttempts: Int, val writeAttempts: Int)
