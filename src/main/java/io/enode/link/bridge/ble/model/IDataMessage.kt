/*
 * Stands outside the address chain and adds only the hex payload.
 */
package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

/**
 * A bridge message carrying data as a hex string.
 */
interface IDataMessage : BridgeMessage {
    val hex: String
}
