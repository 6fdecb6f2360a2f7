/*
 * Bound Android service that keeps one GATT server connection per device address. Clients bind,
 * get this instance through LocalBinder, then call connect, getGATT and disconnect. Every access
 * to the connections map is synchronized on the map itself. onCreate must find a Bluetooth
 * adapter; without one it broadcasts ACTION_BLUETOOTH_UNAVAILABLE and stops. Unbinding disconnects
 * and forgets every stored connection.
 */
package io.enode.link.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ui.BluetoothConstants
import io.enode.link.util.EnodeLog

class BluetoothService : Service() {
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val connections: HashMap<String, IBluetoothRemoteGATTServer>
    private val binder: LocalBinder

    /**
     * Throws rather than returning null, so any connect attempt fails loudly when onCreate found
     * no adapter.
     */
    private val adapter: BluetoothAdapter
        get() {
            val adapter = this.bluetoothAdapter

            if (adapter == null) {
                val exception = Exception("Attempted to connect without Bluetooth Adapter")
                EnodeLog.e("${LOG_PREFIX}Bluetooth adapter was null", exception)

                throw exception
            }

            return adapter
        }

    init {
        this.connections = HashMap()
        this.binder = LocalBinder()
    }

    fun connect(deviceAddress: String): IBluetoothRemoteGATTServer {
        // The adapter is read first, so a missing adapter is reported before the address is
        // checked.
        val adapter = this.adapter

        // The platform check accepts only six uppercase hex pairs joined by colons, so a lowercase
        // address is rejected here.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            val exception = Exception("Provided device address is invalid")
            EnodeLog.e("${LOG_PREFIX}Attempted to connect to a device using an invalid address")
            throw exception
        }

        synchronized(this.connections) {
            var gatt: IBluetoothRemoteGATTServer? = this.connections[deviceAddress]

            // An existing entry is returned as is, so repeated connect calls share one connection.
            // connect runs before the entry is stored, so if it throws, nothing is cached.
            if (gatt == null) {
                val device = adapter.getRemoteDevice(deviceAddress)
                gatt = BluetoothRemoteGATTServer(this, device)
                gatt.connect()
                this.connections[deviceAddress] = gatt
            }

            return gatt
        }
    }

    /**
     * An unknown address is simply ignored; the entry is removed whether or not a connection
     * existed.
     */
    fun disconnect(deviceAddress: String) {
        synchronized(this.connections) {
            val gatt = this.connections[deviceAddress]

            gatt?.disconnect()
            this.connections.remove(deviceAddress)
        }
    }

    fun getGATT(deviceAddress: String): IBluetoothRemoteGATTServer {
        // Only the map read is locked; the exception for a missing entry is raised outside the
        // lock.
        val gatt = synchronized(this.connections) { this.connections[deviceAddress] }

        if (gatt == null) {
            val exception = Exception("Not connected to remote device GATT server")
            EnodeLog.e("${LOG_PREFIX}Attempted to get GATT connection for a disconnected device", exception)

            throw exception
        }

        return gatt
    }

    override fun onCreate() {
        super.onCreate()

        // getSystemService can return null, hence the nullable cast.
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?

        bluetoothManager?.let { manager ->
            manager.adapter?.let { adapter ->
                bluetoothAdapter = adapter
                // This return leaves onCreate itself through the inline lambdas, skipping the
                // shutdown path below once an adapter is found.
                return
            }
        }

        EnodeLog.e("${LOG_PREFIX}Bluetooth adapter unavailable, shutting down BluetoothService")

        val intent = Intent(BluetoothConstants.ACTION_BLUETOOTH_UNAVAILABLE)

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        stopSelf()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        synchronized(this.connections) {
            // Each stored connection is disconnected before the map is cleared, so no connection
            // outlives the binding.
            for ((_, value) in this.connections) {
                value.disconnect()
            }

            this.connections.clear()
        }

        return super.onUnbind(intent)
    }

    override fun onBind(intent: Intent?): IBinder {
        return this.binder
    }

    /**
     * Lets clients in the same process reach the service object directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothService {
            return this@BluetoothService
        }
    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothService] "
    }
}
