/*
 * Wraps one remote device's GATT connection and also serves as its BluetoothGattCallback. connect
 * opens the link and marks service discovery as pending. When the connection comes up,
 * discoverServices is posted to a private handler thread. Until onServicesDiscovered finishes,
 * getPrimaryService calls are parked in a queue. onServicesDiscovered fills a UUID-to-service
 * cache, then answers every parked callback and clears the pending flag under the same lock.
 * Connection, characteristic and discovery events are sent to the rest of the app as local
 * broadcasts carrying the device address.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.enode.link.ble.queue.ServiceDiscoveryJob
import io.enode.link.ui.BluetoothConstants
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

class BluetoothRemoteGATTServer constructor(
    private val context: Context,
    private val bluetoothDevice: BluetoothDevice
) : BluetoothGattCallback(), IBluetoothRemoteGATTServer {

    companion object {
        private const val LOG_PREFIX = "[BluetoothRemoteGATTServer] "
    }

    private var gatt: BluetoothGatt? = null

    /**
     * Every use of the connection goes through here, so any call made after disconnect() or before
     * connect() throws IllegalAccessException instead of failing on a null.
     */
    private fun getGATT(): BluetoothGatt {
        if (gatt == null) {
            val ex = IllegalAccessException("Attempted to execute actions on disconnected GATT server")
            EnodeLog.e("GATT Server was requested but null was found", ex)
            throw ex
        }
        return gatt!!
    }

    /**
     * True from connect() until the discovery result arrives. While it is true, lookups wait in
     * the queue instead of reading a cache that is still empty.
     */
    @Volatile
    private var isServiceDiscoveryInProgress: Boolean = false

    /**
     * Filled only by a successful discovery, and cleared before each refill, so it only ever holds
     * services from the latest successful discovery.
     */
    private val serviceMap: HashMap<UUID, IBluetoothRemoteGATTService> = HashMap()

    private val handler: Handler by lazy {
        val thread = HandlerThread(javaClass.name + "_Thread")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * Lookups waiting for discovery. They are added and drained only while holding this object's
     * lock.
     */
    private val queue: ConcurrentLinkedQueue<ServiceDiscoveryJob> = ConcurrentLinkedQueue<ServiceDiscoveryJob>()

    @SuppressLint("MissingPermission")
    override fun connect() {
        synchronized(this) {
            if (gatt != null) {
                EnodeLog.i("$LOG_PREFIX Attempted to connect to an already connected GATT server")
                return
            }

            // autoConnect is false and the transport is forced to LE. This object is passed as the
            // callback, so connection and discovery events come back to the overrides below.
            gatt = bluetoothDevice.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
            if (gatt != null) {
                this.gatt!!.connect()
                // Set here so that lookups made before discovery completes are queued rather than
                // answered with null.
                isServiceDiscoveryInProgress = true
                EnodeLog.i("${LOG_PREFIX}Connected to GATT server of device successfully")
            }

            if (gatt == null) {
                val ex = Exception("GATT server was null even after connecting")
                EnodeLog.e("$LOG_PREFIX GATT server should not have been null at this point", ex)
                throw ex
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun disconnect() {
        synchronized(this) {
            if (gatt != null) {
                // gatt is closed and dropped, so a later connect() opens a new connection.
                gatt!!.close()
                gatt = null
                EnodeLog.i("$LOG_PREFIX Successfully closed connection to GATT server of device")
            } else {
                EnodeLog.i("$LOG_PREFIX Attempted to disconnect to an already connected GATT server")
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryService(
        serviceUUID: UUID,
        callback: (service: IBluetoothRemoteGATTService?, e: Exception?) -> Unit
    ) {
        synchronized(this) {
            if (!isServiceDiscoveryInProgress) {
                // Answers straight from the cache. An unknown UUID yields null service and null
                // exception, which is different from the exception that failed discovery gives.
                callback.invoke(serviceMap[serviceUUID], null)
                return
            }

            EnodeLog.i("$LOG_PREFIX Currently discovering services, enqueueing callback")
            queue.add(ServiceDiscoveryJob(serviceUUID, callback))
        }
    }

    @SuppressLint("MissingPermission")
    override fun getPrimaryServices(
        serviceUUID: UUID,
        callback: (services: List<IBluetoothRemoteGATTService>, e: Exception?) -> Unit
    ) {
        // Adapts the single lookup into a list holding 0 or 1 element. The error is passed through
        // unchanged.
        getPrimaryService(serviceUUID) { service: IBluetoothRemoteGATTService?, e: Exception? ->
            val list: List<IBluetoothRemoteGATTService> = if (service != null) listOf(service) else emptyList()
            callback.invoke(list, e)
        }
    }

    @Deprecated("")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        EnodeLog.i("${LOG_PREFIX}Characteristic changed, broadcasting intent")
        // Receivers match these action and extra names; the value is sent as a hex string.
        val intent = Intent(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
            .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
            .putExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID, characteristic.service.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
            .putExtra(
                BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE,
                DataHelper.bytesToHex(characteristic.value)
            )

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        super.onCharacteristicRead(gatt, characteristic, value, status)

        EnodeLog.i("$LOG_PREFIX Characteristic read, broadcasting intent")
        // Uses the same action as onCharacteristicChanged, so receivers get read results and
        // notifications in the same form and cannot tell them apart by action.
        val intent = Intent(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
            .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)
            .putExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID, characteristic.service.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID, characteristic.uuid.toString())
            .putExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE, DataHelper.bytesToHex(value))

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)

        // Write completions go to the cached wrapper for that service and characteristic. If
        // either is not in the cache, the event is dropped.
        val service = serviceMap[characteristic.service.uuid]
        if (service === null)
            return

        val charac = service.getCharacteristic(characteristic.uuid)
        charac?.onCharacteristicWrite(gatt, characteristic, status)
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)

        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                val intent = Intent(BluetoothConstants.ACTION_GATT_DEVICE_CONNECTED)
                    .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                // Discovery is started on the handler thread rather than inside this callback. Its
                // result arrives later in onServicesDiscovered.
                handler.post(Runnable { getGATT().discoverServices() })
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                val intent = Intent(BluetoothConstants.ACTION_GATT_DEVICE_DISCONNECTED)
                    .putExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS, bluetoothDevice.address)

                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        super.onServicesDiscovered(gatt, status)

        if (status == BluetoothGatt.GATT_SUCCESS) {
            EnodeLog.i("$LOG_PREFIX Services discovered successfully, setting cache and calling queued callbacks")
            // Each discovered service is wrapped once and stored by UUID. A service UUID that
            // appears twice keeps only the last wrapper.
            serviceMap.clear()
            getGATT().services.forEach { s: BluetoothGattService ->
                serviceMap[s.uuid] = BluetoothRemoteGATTService(getGATT(), s)
            }

            // The flag is cleared and the queue is drained under the lock that getPrimaryService
            // takes. A concurrent lookup therefore either lands in the queue before draining or
            // reads the filled cache afterwards; it is never lost between the two.
            synchronized(this) {
                isServiceDiscoveryInProgress = false
                queue.forEach { job -> job.callback.invoke(serviceMap[job.serviceUUID], null) }
                queue.clear()
            }
        } else {
            EnodeLog.e("$LOG_PREFIX Service discovery failed with status code $status")

            synchronized(this) {
                isServiceDiscoveryInProgress = false
                // Each waiting caller gets a null service plus an exception. The flag is already
                // cleared, so later lookups read the cache, which was not refilled.
                queue.forEach { job ->
                    job.callback.invoke(null, Exception("Service discovery failed"))
                }
                queue.clear()
            }
        }

        // Sent after both success and failure, and after the queued callbacks have run.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BluetoothConstants.ACTION_GATT_SERVICES_DISCOVERED))
    }
}
