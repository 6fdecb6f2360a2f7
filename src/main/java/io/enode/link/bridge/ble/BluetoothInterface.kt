/*
 * Exposes Bluetooth LE GATT operations to JavaScript running in a WebView. Each bridged method
 * takes a return channel and a JSON request string, decodes the request, and carries out the
 * operation through the kit context's BLE service. It answers later through resolve or reject on
 * the web view client, matched to the caller by that channel. Lookups are chained: descriptor
 * lookup goes through characteristic lookup, which goes through asynchronous primary-service
 * lookup, so each level is reached only after the one above it succeeds. requestDevice asks for
 * permissions first, then scans with a per-request ScannerCallback that either shows a chooser
 * dialog or waits for automatic selection.
 */
package io.enode.link.bridge.ble

import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.webkit.JavascriptInterface
import io.enode.link.R
import io.enode.link.ble.BLEScanner
import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import io.enode.link.bridge.ble.model.IServiceMessage
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.ui.BluetoothDialog
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * Keeps no GATT state of its own; every call fetches the BLE service from kitContext again, and
 * replies are tied to callers only by the returnChannel string.
 */
class BluetoothInterface(private val kitContext: KitContext) {
    companion object {
        /**
         * Ends with a space, so "$LOG_PREFIX$func" logs as "[BluetoothInterface]
         * gattConnect(...)".
         */
        private const val LOG_PREFIX = "[BluetoothInterface] "
    }

    /**
     * Resolves with an empty response as soon as connect returns, so the JavaScript promise
     * reflects only what connect does before returning; anything connect throws becomes a
     * rejection.
     */
    @JavascriptInterface
    fun gattConnect(returnChannel: String, input: String?) {
        try {
            // extractRequest throws on a null body, on a failed hardware check or on JSON that
            // does not match the request type; the surrounding catch turns each of these into a
            // reject.
            val req = extractRequest("gattConnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.getBLEService().connect(req.address)
            resolve(returnChannel, EmptyResponse().serialize())
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun gattDisconnect(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("gattDisconnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.getBLEService().disconnect(req.address)
            resolve(returnChannel, EmptyResponse().serialize())
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * Only confirms that the service can be found; the resolved response carries no service
     * details.
     */
    @JavascriptInterface
    fun getPrimaryService(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getPrimaryService", returnChannel, input, ServiceRequest.serializer())
            mustGetService(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun readCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("readCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
            // The value is read inside the lookup callback and sent back as a hex string wrapped
            // in a ValueResponse.
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(characteristic.readValue())).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun readDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("readDescriptor", returnChannel, input, DescriptorRequest.serializer())
            mustGetDescriptor(returnChannel, req) { descriptor ->
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(descriptor.readValue())).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun startNotifications(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("startNotifications", returnChannel, input, CharacteristicRequest.serializer())
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.startNotifications {
                    if (it != null) {
                        reject(returnChannel, it)
                    } else {
                        resolve(returnChannel, EmptyResponse().serialize())
                    }
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun stopNotifications(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("stopNotifications", returnChannel, input, CharacteristicRequest.serializer())
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.stopNotifications {
                    if (it != null) {
                        reject(returnChannel, it)
                    } else {
                        resolve(returnChannel, EmptyResponse().serialize())
                    }
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun writeCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("writeCharacteristic", returnChannel, input, CharacteristicWriteRequest.serializer())
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.writeValueWithResponse(DataHelper.hexToBytes(req.hex)) {
                    if (it != null) {
                        reject(returnChannel, it)
                    } else {
                        resolve(returnChannel, EmptyResponse().serialize())
                    }
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun writeDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("writeDescriptor", returnChannel, input, DescriptorWriteRequest.serializer())
            mustGetDescriptor(returnChannel, req) { descriptor ->
                descriptor.writeValue(DataHelper.hexToBytes(req.hex)) {
                    if (it != null){
                        reject(returnChannel, it)
                    } else {
                        resolve(returnChannel, EmptyResponse().serialize())
                    }
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * Like getPrimaryService, this only checks that both the service and the characteristic exist.
     */
    @JavascriptInterface
    fun getCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
            mustGetCharacteristic(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    @JavascriptInterface
    fun getDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getDescriptor", returnChannel, input, DescriptorRequest.serializer())
            mustGetDescriptor(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * The permission prompt answers asynchronously, so the hardware is checked again after
     * permission is granted, even though extractRequest already checked it once.
     */
    @JavascriptInterface
    fun requestDevice(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("requestDevice", returnChannel, input, RequestDeviceRequest.serializer())
            // make sure the permissions are granted before continuing
            kitContext.requestPermissions { granted ->
                if (!granted) {
                    // Rejects with a fixed message string rather than a sentence, so JavaScript
                    // callers can match on it.
                    reject(returnChannel, Exception("error_permissions_denied"))
                    return@requestPermissions
                }

                try {
                    kitContext.checkBLEHardwareState()
                    // Each request gets its own scanner and callback, so the return channel and
                    // the selection state belong to that single request.
                    BLEScanner(kitContext.activity, ScannerCallback(returnChannel, req)).scan(req)
                } catch (e: Exception) {
                    reject(returnChannel, e)
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * Inner class, so it can reach kitContext, resolve and reject. A null or empty magicSelect
     * means manual mode, where the chooser dialog is shown. Otherwise no dialog appears, and the
     * request settles through onDeviceSelected or the timeout in onScanEnded.
     */
    inner class ScannerCallback(val returnChannel: String, private val req: RequestDeviceRequest): BLEScanner.Callback {
        private val foundDevices = mutableSetOf<ScanResult>()
        private var scanner: BluetoothLeScanner? = null
        /**
         * Set by the first selection; later selections and the end-of-scan timeout check it and do
         * nothing, so the channel is settled by selection at most once.
         */
        private var isDone = false

        // device chooser; only shown when no automatic device selection is requested
        private val dialog = BluetoothDialog.newInstance(kitContext.activity.getString(R.string.linkkitBluetoothDialogTitle)) { result ->
            if (result != null) {
                // A chosen device still passes through the isDone guard in onDeviceSelected.
                onDeviceSelected(result)
            } else {
                // A null result from the dialog means the chooser was dismissed without a choice.
                reject(returnChannel, Exception("User cancelled the requestDevice() chooser."))
            }
        }

        override fun onScanStarted(scanner: BluetoothLeScanner?) {
            this.scanner = scanner

            // The progress bar shows that scanning is still running; in automatic mode nothing is
            // shown.
            if (req.magicSelect.isNullOrEmpty()) {
                dialog.show(kitContext.activity.supportFragmentManager, "BluetoothDialog")
                dialog.showProgressBar()
            }
        }

        override fun onScanEnded(scanner: BluetoothLeScanner?) {
            // In manual mode the end of the scan only hides the progress bar; the request stays
            // pending until the user picks a device or cancels.
            if (req.magicSelect.isNullOrEmpty()) {
                dialog.hideProgressBar()
            } else {
                // A device was already selected, so a late timeout must not reject a channel that
                // has already been resolved.
                if (isDone) {
                    return
                }
                if (foundDevices.isEmpty()) {
                    reject(returnChannel, Exception("automatic device selection timed out"))
                } else {
                    reject(returnChannel, Exception("automatic device selection timed out"))
                }
            }
        }

        override fun onDeviceFound(result: ScanResult) {
            foundDevices.add(result)

            if (req.magicSelect.isNullOrEmpty()) {
                // Each new result is handed to the dialog as a one-element set as soon as it is
                // found.
                dialog.updateItems(setOf(result))
            }
        }

        /**
         * Reading device.name needs the Bluetooth connect permission on newer Android versions;
         * that permission was requested in requestDevice before scanning began.
         */
        @SuppressLint("MissingPermission")
        override fun onDeviceSelected(result: ScanResult) {
            if (isDone) {
                return
            }
            isDone = true

            // The response carries the device address and its name; Android returns a null name
            // when none is known.
            resolve(returnChannel, RequestDeviceResponse(result.device.address, result.device.name).serialize())
        }
    }

    /**
     * Steps run in a fixed order: null check, log, hardware check, then decode. A request made
     * while Bluetooth is off therefore fails on the hardware check even when its JSON is
     * malformed.
     */
    private fun <T>extractRequest(func: String, returnChannel: String, input: String?, serializer: DeserializationStrategy<T>): T {
        if (input == null) {
            val e = Exception("${func}() called without request body")
            EnodeLog.e("$LOG_PREFIX Every function must have a request body", e)
            throw e
        }
        EnodeLog.i("$LOG_PREFIX$func($input) with return channel $returnChannel")

        // first, make sure the Bluetooth hardware is available and turned on
        kitContext.checkBLEHardwareState()

        // Uses the default Json configuration, so keys the request class does not declare make
        // decoding fail.
        return Json.decodeFromString(serializer, input)
    }

    /**
     * Runs the callback only after service and characteristic lookups succeed. UUID.fromString
     * throws on a malformed descriptor UUID string.
     */
    private fun mustGetDescriptor(returnChannel: String, req: IDescriptorMessage, callback: (IBluetoothRemoteGATTDescriptor) -> Unit) {
        mustGetCharacteristic(returnChannel, req) { characteristic ->
            val uuid = UUID.fromString(req.descriptorUUID)
            val descriptor = characteristic.getDescriptor(uuid)
            // A missing descriptor rejects, and the callback is never invoked, so the caller's
            // resolve never runs.
            if (descriptor == null) {
                reject(returnChannel, Exception("Invalid Descriptor UUID"))
                return@mustGetCharacteristic
            }
            callback(descriptor)
        }
    }

    /**
     * Same pattern one level up: it narrows the service found by mustGetService to a
     * characteristic and rejects if the UUID is absent.
     */
    private fun mustGetCharacteristic(returnChannel: String, req: ICharacteristicMessage, callback: (IBluetoothRemoteGATTCharacteristic) -> Unit) {
        mustGetService(returnChannel, req) { service ->
            val uuid = UUID.fromString(req.characteristicUUID)
            val characteristic = service.getCharacteristic(uuid)
            if (characteristic == null) {
                reject(returnChannel, Exception("Invalid Characteristic UUID"))
                return@mustGetService
            }
            callback(characteristic)
        }
    }

    /**
     * The try covers getGATT and the service UUID parse. Inside the lookup callback, a reported
     * error takes priority over a null service, so each outcome rejects with its own reason.
     */
    private fun mustGetService(returnChannel: String, req: IServiceMessage, callback: (IBluetoothRemoteGATTService) -> Unit) {
        try {
            val gatt = kitContext.getBLEService().getGATT(req.address)
            val uuid = UUID.fromString(req.serviceUUID)
            gatt.getPrimaryService(uuid) { service, error ->
                if (error != null) {
                    reject(returnChannel, error)
                    return@getPrimaryService
                }
                if (service == null) {
                    reject(returnChannel, Exception("Invalid Service UUID"))
                    return@getPrimaryService
                }
                callback(service)
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * Delivers the failure to the JavaScript side through the web view client for this channel.
     */
    internal fun reject(returnChannel: String, exception: Exception) {
        kitContext.linkKitWebViewClient.reject(returnChannel, exception)
    }

    /**
     * response is an already serialized JSON string produced by the response models' serialize().
     */
    internal fun resolve(returnChannel: String, response: String) {
        kitContext.linkKitWebViewClient.resolve(returnChannel, response)
    }
}
