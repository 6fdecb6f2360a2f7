/*
 * Holds the string keys that the link UI shares: intent action names for GATT connection and
 * disconnection, service discovery, characteristic changes and Bluetooth being unavailable, and
 * the extra keys under which those intents carry a device address, service UUID, characteristic
 * UUID and characteristic value.
 */
package io.enode.link.ui

object BluetoothConstants {
  const val ACTION_GATT_SERVICES_DISCOVERED: String =
    "io.enode.linkkit.intent.ACTION_GATT_SERVICES_DISCOVERED"
  const val ACTION_GATT_DEVICE_CONNECTED =
    "io.enode.linkkit.intent.gatt-device-connected"
  const val ACTION_GATT_DEVICE_DISCONNECTED =
    "io.enode.linkkit.intent.gatt-device-disconnected"
  const val ACTION_BLUETOOTH_UNAVAILABLE =
    "io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"
  const val ACTION_GATT_CHARACTERISTIC_CHANGED =
    "io.enode.linkkit.intent.gatt-characteristic-changed"
  const val INTENT_DATA_DEVICE_ADDRESS = "io.enode.linkkit.intent.data.device-address"
  const val INTENT_DATA_CHARACTERISTIC_UUID =
    "io.enode.linkkit.intent.data.characteristic-uuid"
  const val INTENT_DATA_SERVICE_UUID = "io.enode.linkkit.intent-data.service-uuid"
  const val INTENT_DATA_CHARACTERISTIC_VALUE =
    "io.enode.linkkit.intent.data.characteristic-value"


}
