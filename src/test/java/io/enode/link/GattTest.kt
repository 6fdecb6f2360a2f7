/*
 * Drives the Bluetooth bridge that the link page calls, using Robolectric's shadow GATT, and
 * checks the callback scripts the page gets back. setUp builds one service whose characteristic
 * carries two descriptors. It then starts LinkKit and takes the bridge that LinkKit registered as
 * AndroidBluetooth. Most tests open a connection with connect, and discover then makes the built
 * service visible. answers wraps each step: it counts the scripts already evaluated, runs the
 * step, drains every looper and returns only the new answers, cut down to their arguments, so each
 * assertion sees just what that step caused.
 */
package io.enode.link

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import com.calritra.electricity.AndroidHost
import io.enode.link.Kit.link
import io.enode.link.Kit.scripts
import io.enode.link.ble.BluetoothRemoteGATTServer
import io.enode.link.bridge.ble.BluetoothInterface
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * Kit.Scripts must be an active shadow here, or the scripts() read inside answers fails on the
 * shadow cast.
 */
@RunWith(AndroidHost::class)
@Config(shadows = [Kit.Scripts::class])
class GattTest {
    private val address = "00:11:22:AA:BB:CC"
    private val svc = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    private val chr = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val dsc = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb")
    /**
     * JUnit makes a new test instance for every test, so these objects start with no descriptors
     * and no values each time, and setUp adds the descriptors once per test.
     */
    private val descriptor = BluetoothGattDescriptor(dsc, 0)
    private val characteristic = BluetoothGattCharacteristic(chr, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, 0)
    private val service = BluetoothGattService(svc, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private lateinit var controller: ActivityController<LinkKit>
    private lateinit var bridge: BluetoothInterface
    private lateinit var device: BluetoothDevice

    @Before
    fun setUp() {
        Kit.hardwareOn()
        // The cccd descriptor is added first; startNotifications writes ENABLE_NOTIFICATION_VALUE
        // into it, as the first test asserts.
        characteristic.addDescriptor(BluetoothGattDescriptor(cccd, 0))
        characteristic.addDescriptor(descriptor)
        service.addCharacteristic(characteristic)
        controller = Kit.start()
        // This is the object LinkKit registered on its WebView under the name AndroidBluetooth, so
        // calls made here take the same path as calls from the page.
        bridge = shadowOf(controller.get().link()).getJavascriptInterface("AndroidBluetooth") as BluetoothInterface
        // Taken from the same adapter the SDK uses, so shadowOf(device) lists the BluetoothGatt
        // objects the SDK opens for this address.
        device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
            .getRemoteDevice(address)
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * extra is pasted in before the closing brace, so it must start with a comma; for example, an
     * extra of ,"hex":"01" yields {"address":…,"characteristicUUID":"…","hex":"01"}.
     */
    private fun body(uuid: UUID = chr, extra: String = "") =
        """{"address":"$address","serviceUUID":"$svc","characteristicUUID":"$uuid"$extra}"""

    /**
     * Counting first keeps earlier answers out; for example, AndroidCallbackHandler("c","{}");
     * comes back as "c","{}". idleAll runs the SDK's own threads, and the idle after it runs
     * main-looper work they posted after its last pass.
     */
    private fun answers(call: () -> Unit): List<String> {
        val before = controller.get().link().scripts().size
        call()
        Kit.idleAll()
        Kit.idle()
        return controller.get().link().scripts().drop(before)
            .map { it.removePrefix("AndroidCallbackHandler(").removeSuffix(");") }
    }

    /**
     * Set by connect to the only BluetoothGatt the SDK opened; a test must call connect before it
     * uses this.
     */
    private lateinit var gatt: BluetoothGatt

    /** The shadow GATT connects at once and finds no services, so discovery ends only in [discover]. */
    private fun connect(discover: Boolean = true) {
        // gattConnect is answered right away, even before discovery, as the first test shows.
        bridge.gattConnect("c", """{"address":"$address"}""")
        // single() fails the test if the SDK opened no connection, or more than one.
        gatt = shadowOf(device).bluetoothGatts.single()
        if (discover) discover()
    }

    private fun discover() {
        // Drains the first, empty discovery before the service exists, so the connection event
        // below is what reveals the service.
        Kit.idleAll()
        shadowOf(gatt).addDiscoverableService(service)
        // Reporting the connection again, now with the service present, is what answers any
        // lookups that were waiting on discovery.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    }

    @Test
    fun aConnectedDeviceIsReadWrittenAndNotifiesThePageWhileLinkKitIsResumed() {
        // The lookups s, t and u are only queued here; until discover runs, the connection is the
        // only thing answered.
        assertEquals(listOf("\"c\",\"{}\""), answers {
            connect(discover = false)
            bridge.getPrimaryService("s", """{"address":"$address","serviceUUID":"$svc"}""")
            bridge.getCharacteristic("t", body())
            bridge.getDescriptor("u", body(extra = ""","descriptorUUID":"$dsc""""))
        })
        // After discovery, the queued lookups are answered in the order they were made.
        assertEquals(listOf("s", "t", "u").map { "\"$it\",\"{}\"" }, answers { discover() })

        // These are preset values: the descriptor's 5 is what readDescriptor returns as hex 05.
        characteristic.value = byteArrayOf(0x0a, -1)
        descriptor.value = byteArrayOf(5)
        // Lets the shadow accept setCharacteristicNotification for this characteristic, which
        // startNotifications needs.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        val d = ""","descriptorUUID":"$dsc""""
        // The four answers may arrive in any order. So each one is cut to its runs of lowercase
        // letters and digits, with the key hex dropped, and the list is sorted. For example,
        // "rd","{\"hex\":\"05\"}" becomes rd 05, and "w","{}" becomes w.
        assertEquals(listOf("n", "rd 05", "w", "wd"), answers {
            bridge.readDescriptor("rd", body(extra = d))
            bridge.writeCharacteristic("w", body(extra = ""","hex":"0102""""))
            bridge.writeDescriptor("wd", body(extra = """$d,"hex":"0607""""))
            bridge.startNotifications("n", body())
        }.map { Regex("[a-z0-9]+").findAll(it).map { m -> m.value }.filter { v -> v != "hex" }.joinToString(" ") }.sorted())
        // Hex strings are written as bytes: 0102 became {1, 2} and 0607 became {6, 7}.
        assertArrayEquals(byteArrayOf(1, 2), characteristic.value)
        assertArrayEquals(byteArrayOf(6, 7), descriptor.value)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(cccd).value)

        // A notification reaches the page as an onCharacteristicChanged event. Its payload is JSON
        // inside a JSON string, hence the doubled escapes, and the byte 7 shows as hex 07.
        characteristic.value = byteArrayOf(7)
        assertEquals(listOf("\"onCharacteristicChanged\",\"{\\\"address\\\":\\\"$address\\\",\\\"serviceUUID\\\":" +
            "\\\"$svc\\\",\\\"characteristicUUID\\\":\\\"$chr\\\",\\\"hex\\\":\\\"07\\\"}\""), answers {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(7))
        })
        // A disconnect from the device is announced to the page, and the shadow GATT is closed.
        assertEquals(listOf("\"onGATTServerDisconnected\",\"{\\\"address\\\":\\\"$address\\\"}\""), answers {
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        })
        assertTrue(shadowOf(gatt).isClosed)

        // Once LinkKit is paused, notifications no longer produce any script.
        controller.pause()
        assertEquals(emptyList<String>(), answers {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(7))
        })
    }

    @Test
    fun unknownUuidsRejectAndGattDisconnectForgetsTheDevice() {
        // The answer to connect is discarded; only the later steps are checked.
        answers { connect() }
        val other = UUID.randomUUID()

        // Each lookup with a UUID the device does not have is rejected with the callback id, null
        // and a message.
        assertEquals(listOf("\"s\", null, \"Invalid Service UUID\"", "\"c\", null, \"Invalid Characteristic UUID\"",
            "\"d\", null, \"Invalid Descriptor UUID\""), answers {
            bridge.getPrimaryService("s", """{"address":"$address","serviceUUID":"$other"}""")
            bridge.getCharacteristic("c", body(other))
            bridge.getDescriptor("d", body(extra = ""","descriptorUUID":"$other""""))
        })
        // gattDisconnect resolves and closes the GATT. A later lookup on the same address is
        // rejected as not connected, so the device is no longer tracked.
        assertEquals(listOf("\"g\",\"{}\"", "\"x\", null, \"Not connected to remote device GATT server\""), answers {
            bridge.gattDisconnect("g", """{"address":"$address"}""")
            bridge.getCharacteristic("x", body())
        })
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun aDisconnectedServerConnectsAgain() {
        // Built directly rather than through the bridge. Connecting after a disconnect opens a new
        // BluetoothGatt, hence two in the shadow's list.
        val server = BluetoothRemoteGATTServer(RuntimeEnvironment.getApplication(), device)
        server.connect()
        server.disconnect()
        server.connect()
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun aFailedCharacteristicWriteIsRetriedTenTimesEvery100Ms() {
        answers { connect() }
        // From here on, every writeCharacteristic on the shadow fails, so the SDK keeps retrying.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        val write = body(extra = ""","hex":"01"""")

        // The first attempt plus nine 100 ms steps, 900 ms in all, give no answer; the tenth step,
        // at 1000 ms, produces the rejection.
        assertEquals(emptyList<String>(), answers {
            bridge.writeCharacteristic("w", write)
            Kit.idleAll()
            repeat(9) { Kit.idleAll(100) }
        })
        assertEquals(listOf("\"w\", null, \"gatt.writeCharacteristic() failed\""), answers { Kit.idleAll(100) })

        // A second write also fails at first and stays unanswered; once writes succeed, the next
        // 100 ms retry resolves it.
        assertEquals(emptyList<String>(), answers { bridge.writeCharacteristic("v", write) })
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        assertEquals(listOf("\"v\",\"{}\""), answers { Kit.idleAll(100) })
    }

    @Test
    fun aReadAsksTheDeviceAndItsAnswerReachesThePage() {
        answers { connect() }
        // Before any value is set, a read resolves with an empty hex string.
        assertEquals(listOf("\"r\",\"{\\\"hex\\\":\\\"\\\"}\""), answers { bridge.readCharacteristic("r", body()) })
        characteristic.value = byteArrayOf(0x0a)
        // With the value 0x0a, the read both resolves r with hex 0a and emits an
        // onCharacteristicChanged event. Their order is not fixed, so the list is sorted.
        assertEquals(listOf("\"onCharacteristicChanged\",\"{\\\"address\\\":\\\"$address\\\",\\\"serviceUUID\\\":" +
            "\\\"$svc\\\",\\\"characteristicUUID\\\":\\\"$chr\\\",\\\"hex\\\":\\\"0a\\\"}\"",
            "\"r\",\"{\\\"hex\\\":\\\"0a\\\"}\""), answers { bridge.readCharacteristic("r", body()) }.sorted())
    }

    @Test
    fun descriptorWritesQueuedBehindOneInProgressAreAllWrittenAndAnswered() {
        answers { connect() }
        // Three writes with hex 01, 02 and 03 are made back to back while the first may still be
        // in progress. Each must be answered, and the answers come in no fixed order.
        assertEquals(listOf("a", "b", "c").map { "\"$it\",\"{}\"" }, answers {
            "abc".forEachIndexed { i, ch ->
                bridge.writeDescriptor("$ch", body(extra = ""","descriptorUUID":"$dsc","hex":"0${i + 1}""""))
            }
        }.sorted())
        // The last write issued wins, so queued writes are applied in the order they were made.
        assertArrayEquals(byteArrayOf(3), descriptor.value)
    }
}
