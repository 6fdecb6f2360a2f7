/*
 * Wraps one GATT service of a connected device and hands out characteristic wrappers by UUID. The
 * first lookup builds them from the platform service and caches them in a map, so later calls
 * return the same wrapper objects, each sharing the gatt handle this class was given. Every public
 * method reads from that cache.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import io.enode.link.util.EnodeLog
import java.util.UUID

class BluetoothRemoteGATTService internal constructor(private val gatt: BluetoothGatt,private val service: BluetoothGattService) :
        IBluetoothRemoteGATTService {
    private var characteristicMap: HashMap<UUID, IBluetoothRemoteGATTCharacteristic>? = null

    // Builds the UUID-to-characteristic cache on first use
    private fun getCharacteristicMap(): HashMap<UUID, IBluetoothRemoteGATTCharacteristic> {
        var map = this.characteristicMap

        if (map != null) {
            return map
        }

        EnodeLog.i(LOG_PREFIX + "Mapping characteristics since cache did not exist")

        map = HashMap()
        // If the service lists two characteristics with the same UUID, the later one replaces the
        // earlier in the map, so only one wrapper per UUID survives.
        for (characteristic in this.service.characteristics) {
            val uuid = characteristic.uuid
            map[uuid] = BluetoothRemoteGATTCharacteristic(gatt, characteristic)
        }

        this.characteristicMap = map

        return map
    }

    /**
     * Locks this instance, so two threads doing a first lookup through this method build the cache
     * only once.
     */
    @Synchronized
    override fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic? {
        return getCharacteristicMap()[characteristicUUID]
    }

    /**
     * The result is always empty or a single item, because the cache keeps one characteristic per
     * UUID.
     */
    override fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic> {
        val characteristic = getCharacteristic(characteristicUUID)

        return if (characteristic != null) {
            listOf(characteristic)
        } else {
            emptyList()
        }
    }

    override fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic> {
        val characteristics = getCharacteristicMap()

        // A new list is returned, so callers who change it leave the cache untouched.
        return ArrayList(characteristics.values)
    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTService] "
    }
}
