/*
 * Callers send any message the same way, through serialize(), whatever fields the implementation
 * holds.
 */
package io.enode.link.bridge

/**
 * A message passed over the JavaScript bridge; it serializes itself into the JSON text the page
 * receives.
 */
interface BridgeMessage {
    fun serialize(): String
}
