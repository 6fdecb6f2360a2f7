/*
 * Runs a time-limited Bluetooth LE scan for a RequestDeviceRequest and reports what it finds
 * through a Callback. scan checks that Bluetooth is enabled and, under a lock, starts a scan only
 * when none is running. startScanner builds UUID filters, starts a low-latency scan with a fresh
 * InternalScanCallback, reports onScanStarted and schedules BleDispatchTask on a background
 * handler. endScan clears isScanning, stops the scan and reports onScanEnded. InternalScanCallback
 * reports each device address once, or stops early on a magicSelect name match.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.util.EnodeLog

@SuppressLint("MissingPermission")
class BLEScanner(
    private val context: Context,
    private val callback: Callback,
) {

    interface Callback {
        fun onScanEnded(scanner: BluetoothLeScanner?)
        fun onScanStarted(scanner: BluetoothLeScanner?)
        fun onDeviceFound(result: ScanResult)
        fun onDeviceSelected(result: ScanResult)
    }

    companion object {
        private const val LOG_PREFIX = "[BLEScanner] "

        /**
         * Delay in milliseconds passed to postDelayed, so each scan lasts 10 seconds.
         */
        private const val SCAN_DURATION = 10000L

        /**
         * Run by BleDispatchTask once SCAN_DURATION has passed.
         */
        @JvmStatic
        fun endScan(bleScanner: BLEScanner, scanCallback: InternalScanCallback) {
            EnodeLog.i("${LOG_PREFIX} Scanning ended")

            // Clearing the flag is what lets a later scan call start a new scan.
            bleScanner.isScanning = false

            bleScanner.scanner?.stopScan(scanCallback)

            bleScanner.callback.onScanEnded(bleScanner.scanner)
        }
    }

    private var isScanning = false

    /**
     * The thread is created and started on first access, during the first scan, and is reused by
     * every later scan of this instance.
     */
    private val handler by lazy {
        val thread = HandlerThread(javaClass.name + "_Thread")
        thread.start()
        Handler(thread.looper)
    }

    /**
     * Looked up once and cached; it stays null when there is no BluetoothManager or adapter.
     */
    private val scanner: BluetoothLeScanner? by lazy {
        getBluetoothScanner()
    }

    private fun getBluetoothScanner(): BluetoothLeScanner? {
        val bluetoothManager = ContextCompat.getSystemService(
            context,
            BluetoothManager::class.java
        )
        val bluetoothAdapter = bluetoothManager?.adapter
        return bluetoothAdapter?.bluetoothLeScanner
    }

    private fun isBluetoothEnabled(): Boolean {
        val bluetoothManager = ContextCompat.getSystemService(
            context,
            BluetoothManager::class.java
        )
        val bluetoothAdapter = bluetoothManager?.adapter
        // A missing manager or adapter counts as disabled, which makes scan throw.
        return bluetoothAdapter?.isEnabled ?: false
    }

    private fun startScanner(req: RequestDeviceRequest) {
        val filters = mutableListOf<ScanFilter>()

        // Each service string of each filter becomes its own ScanFilter. For example, filters with
        // services [A, B] and [C] give three ScanFilters, and a device matching any one of them is
        // reported.
        req.filters?.forEach { filter ->
            filter.services?.forEach {
                filters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build())
            }

        }


        val builder = ScanSettings.Builder()

        // Low latency trades power for faster discovery during the short scan window.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

        val settings = builder.build()


        // Callback
        val scanCallback = InternalScanCallback(
            scanner,
            req,
            callback
        )

        // With a null scanner no scan starts, but onScanStarted and the timer still run.
        // One filter per service UUID; without any, one empty filter lets every device through.
        scanner?.startScan(filters.ifEmpty { listOf(ScanFilter.Builder().build()) }, settings, scanCallback)

        // Called even when scanner is null.
        callback.onScanStarted(scanner)

        // End the scan once SCAN_DURATION has passed
        handler.postDelayed(BleDispatchTask(3, this, scanCallback), SCAN_DURATION)

        EnodeLog.i("${LOG_PREFIX} Scanning started")
    }

    /**
     * Throws when Bluetooth is off. A call made while a scan is running is ignored, and its
     * request is not used.
     */
    fun scan(req: RequestDeviceRequest) {
        synchronized(this) {
            if (!isBluetoothEnabled()) {
                throw Exception("Cannot scan since Bluetooth is disabled")
            }

            if (!isScanning) {
                isScanning = true
                startScanner(req)
            }
        }
    }

    /**
     * A new instance is made for each scan, so foundDevices starts empty every time.
     */
    class InternalScanCallback(
        private val scanner: BluetoothLeScanner?,
        val req: RequestDeviceRequest,
        val callback: Callback,
    ) : ScanCallback() {

        private val foundDevices = mutableSetOf<ScanResult>()

        private fun handleScanResult(result: ScanResult) {
            // A name match takes priority: the scan stops at once and the device is reported as
            // selected, skipping the found-device list.
            val magicSelect = req.magicSelect
            if (!magicSelect.isNullOrEmpty() &&
                magicSelect.contains(result.device.name)
            ) {
                scanner?.stopScan(this)
                callback.onDeviceSelected(result)
                return
            }

            // Devices are compared by address rather than by ScanResult. A device advertising ten
            // times with changing signal strength is therefore reported once.
            synchronized(foundDevices) {
                val exists = foundDevices.any {
                    it.device.address == result.device.address
                }
                if (!exists) {
                    foundDevices.add(result)
                    callback.onDeviceFound(result)
                }
            }
        }

        /**
         * Each result in a batch goes through the same matching and de-duplication as a single
         * result.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach { result ->
                handleScanResult(result)
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }
    }

}
