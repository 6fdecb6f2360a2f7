/*
 * Tests requestDevice, the bridge call that scans for Bluetooth LE devices and answers with the
 * device that was picked. request sends the call as the page would, and found feeds one device to
 * the SDK's scan callback. chooser reaches the list dialog, and answer reads the last script. The
 * tests cover picking from the chooser, results that arrive early, cancelling, missing permissions
 * or hardware, automatic selection by name with its timeout, unnamed devices and scan filters.
 */
package io.enode.link

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.ParcelUuid
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.link
import io.enode.link.Kit.scripts
import io.enode.link.bridge.ble.BluetoothInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidHost::class)
@Config(shadows = [Kit.Scripts::class])
class RequestDeviceTest {
    private val service = "0000180f-0000-1000-8000-00805f9b34fb"
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read afresh on each access, so it follows the adapter the SDK uses, including after a test
     * switches it off.
     */
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)
    private lateinit var kit: LinkKit

    @Before
    fun setUp() {
        Kit.hardwareOn()
        kit = Kit.start().get()
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * services is pasted raw into the JSON array, so an empty string sends no services, and magic
     * is a JSON value such as null or ["Meter"]. With idle set to false, posted work is left for
     * the test to run step by step.
     */
    private fun request(magic: String = "null", services: String = "\"$service\"", idle: Boolean = true) {
        val bridge = shadowOf(kit.link()).getJavascriptInterface("AndroidBluetooth") as BluetoothInterface
        bridge.requestDevice("r", """{"filters":[{"services":[$services]}],"optionalServices":null,"magicSelect":$magic}""")
        if (idle) Kit.idle()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * An extension on the nullable callback the shadow scanner kept, which fails if there is none.
     * The device gets its name first so the scan result carries it, and idling lets the chooser
     * update.
     */
    private fun ScanCallback?.found(address: String, name: String?) {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        this!!.onScanResult(CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        Kit.idle()
    }

    /**
     * The device list is an AlertDialog inside the DialogFragment tagged BluetoothDialog.
     */
    private fun chooser() = (kit.supportFragmentManager.findFragmentByTag("BluetoothDialog") as DialogFragment)
        .dialog as AlertDialog

    private fun answer() = kit.link().scripts().last()

    @Test
    fun theChooserListsTheDevicesFoundAndATapResolvesIt() {
        grant()
        request()

        // There is one scan, filtered on the requested service UUID.
        val scan = scanner.activeScans.single()
        assertEquals(ParcelUuid.fromString(service), scan.scanFilters().single().serviceUuid)
        scan.scanCallback().found("00:11:22:AA:BB:01", "Meter")
        scan.scanCallback().found("00:11:22:AA:BB:02", "Charger")
        val list = chooser().listView
        assertEquals(2, list.adapter.count)
        // Tapping position 1 picks the second device found, Charger.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r","{\"address\":\"00:11:22:AA:BB:02\",\"name\":\"Charger\"}");""", answer())

        // Ten seconds later, the scan has been stopped.
        Kit.idleAll(10_000)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun devicesFoundBeforeTheChooserOpensAreAllListed() {
        grant()
        request(idle = false)
        // One main-looper task is enough to start the scan, and results delivered before the rest
        // of the queued work runs are still all listed.
        shadowOf(Looper.getMainLooper()).runOneTask()
        val callback = scanner.activeScans.single().scanCallback()!!
        for (n in 1..2) callback.onScanResult(CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(adapter.getRemoteDevice("00:11:22:AA:BB:0$n"), null, -50, 0))
        Kit.idle()
        assertEquals(2, chooser().listView.adapter.count)
    }

    @Test
    fun closingTheChooserDeniedPermissionsOrHardwareOffReject() {
        grant()
        request()
        // The positive button cancels the chooser.
        chooser().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r", null, "User cancelled the requestDevice() chooser.");""", answer())

        // With scan permission denied, the SDK asks for permissions, and refusing them all rejects
        // the request.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        request()
        val asked = shadowOf(kit).lastRequestedPermission
        kit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r", null, "error_permissions_denied");""", answer())
        // A cancelled request answers with no results: nothing was granted.
        kit.link().scripts().clear()
        request()
        // Empty arrays, as a cancelled permission dialog gives, also count as a denial.
        kit.onRequestPermissionsResult(shadowOf(kit).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r", null, "error_permissions_denied");""", answer())

        // Scan permission is still denied here, yet the answer names Bluetooth, so hardware is
        // checked before permissions.
        shadowOf(adapter).setEnabled(false)
        request()
        assertEquals("""AndroidCallbackHandler("r", null, "error_bluetooth_unavailable");""", answer())
        // Bluetooth is still off, yet location is reported, so location is checked before
        // Bluetooth.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        request()
        assertEquals("""AndroidCallbackHandler("r", null, "error_location_unavailable");""", answer())
    }

    @Test
    fun magicSelectTakesTheNamedDeviceAtOnceOrTimesOut() {
        grant()
        // With magicSelect, a device with a listed name is taken at once. Charger is passed over
        // and Meter resolves the request, with no chooser and the scan stopped.
        request("""["Meter"]""")
        val callback = scanner.activeScans.single().scanCallback()
        callback.found("00:11:22:AA:BB:02", "Charger")
        callback.found("00:11:22:AA:BB:01", "Meter")
        assertNull(kit.supportFragmentManager.findFragmentByTag("BluetoothDialog"))
        assertTrue(scanner.activeScans.isEmpty())
        assertEquals("""AndroidCallbackHandler("r","{\"address\":\"00:11:22:AA:BB:01\",\"name\":\"Meter\"}");""", answer())

        // If no listed name turns up within ten seconds, the request is rejected as timed out.
        request("""["Meter"]""")
        scanner.activeScans.single().scanCallback().found("00:11:22:AA:BB:02", "Charger")
        Kit.idleAll(10_000)
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r", null, "automatic device selection timed out");""", answer())
    }

    @Test
    fun aDeviceWithoutANameResolvesWithANullName() {
        grant()
        request()
        // A device with no name still resolves, with name set to null.
        scanner.activeScans.single().scanCallback().found("00:11:22:AA:BB:03", null)
        val list = chooser().listView
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        Kit.idle()
        assertEquals("""AndroidCallbackHandler("r","{\"address\":\"00:11:22:AA:BB:03\",\"name\":null}");""", answer())
    }

    @Test
    fun eachServiceGetsItsOwnScanFilterAndNoneLetsAllThrough() {
        grant()
        val other = "0000181a-0000-1000-8000-00805f9b34fb"
        request(services = "\"$service\",\"$other\"")
        // There is one filter per requested service, in the order given.
        assertEquals(listOf(service, other).map(ParcelUuid::fromString),
            scanner.activeScans.single().scanFilters().map { it.serviceUuid })
        // Lets the first scan end, so the next request's scan is the only one active.
        Kit.idleAll(10_000)
        request(services = "")
        // With no services, a single filter without a service UUID lets every device through.
        assertNull(scanner.activeScans.single().scanFilters().single().serviceUuid)
    }
}
