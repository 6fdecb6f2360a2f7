/*
 * Converts byte arrays to lowercase two-digit hex strings and parses such strings back, two hex
 * characters per byte.
 */
package io.enode.link.util

public abstract class DataHelper {
    companion object {
        public fun bytesToHex(bytes: ByteArray): String {
            val sb = StringBuilder();
            for (byte in bytes) {
                sb.append(String.format("%02x", byte))
            }
            return sb.toString();
        }

        public fun hexToBytes(hex: String): ByteArray {
            // An odd-length string yields length/2 bytes, so its last character is ignored.
            val bytes = ByteArray(hex.length / 2)
            var i = 0
            while (i < bytes.size) {
                bytes[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
                i += 1
            }
            return bytes
        }
    }
}
