/*
 * Robolectric tests of NotepadClient's choice of class, packet decoding and command framing over
 * shadowed Bluetooth GATT objects. connect makes a client from manufacturer data and connects it.
 * It adds a service holding a writable request characteristic and runs discovery with the callback
 * detached, so the client never sees the discovery result. It then puts the callback back, sets
 * the recorder and clears the recorded events. notify feeds a characteristic change straight into
 * the client's GATT callback, and written checks the last bytes the client wrote.
 */
package io.solritec.notepad

import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import io.solritec.notepad.pendo.PendoClient
import io.solritec.notepad.solritec.SolritecClient
import io.solritec.notepad.wacom.WacomClient
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Shared endings of the service and characteristic UUIDs; each test puts an eight-hex-digit first
 * part in front.
 */
private const val PENDO = "-2877-41c3-b46e-cf057c562023"
private const val WACOM = "-b5a3-f393-e0a9-e50e24dcca9e"

private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotepadClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val device = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        .getRemoteDevice("00:11:22:33:44:55")
    private val events = mutableListOf<Any>()
    /**
     * Turns each callback into entries of events, in the order they arrive, with one entry for
     * each pointer.
     */
    private val recorder = object : NotepadClient.Callback {
        override fun onPointerEvent(vararg pointer: NotePenPointer) { events.addAll(pointer) }
        override fun onModeChange(mode: NotepadMode) { events += mode }
        override fun onConnectionStateChange(state: NotepadState) { events += state }
    }
    /**
     * Set by connect; notify and written throw UninitializedPropertyAccessException if they are
     * called before it.
     */
    private lateinit var gatt: BluetoothGatt

    private fun client(data: ByteArray) = NotepadClient.create(context, NotepadScanResult("pad", device.address, data))

    /** A GATT whose command service holds the request characteristic (discovery's callback left out). */
    private fun connect(data: ByteArray, service: String, request: String) = client(data).also {
        it.connect()
        gatt = shadowOf(device).bluetoothGatts.last()
        val shadow = shadowOf(gatt)
        val callback = shadow.gattCallback
        shadow.addDiscoverableService(BluetoothGattService(UUID.fromString(service), 0).apply {
            addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(request), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        })
        // With no callback attached, the result of discoverServices is not delivered to the
        // client.
        shadow.setGattCallback(null)
        gatt.discoverServices()
        shadow.setGattCallback(callback)
        it.callback = recorder
        events.clear()
    }

    private fun notify(characteristic: String, vararg value: Int) = shadowOf(gatt).gattCallback
        .onCharacteristicChanged(gatt, BluetoothGattCharacteristic(UUID.fromString(characteristic), 0, 0).apply { setValue(bytes(*value)) })

    private fun written(vararg b: Int) = assertArrayEquals(bytes(*b), shadowOf(gatt).latestWrittenBytes)

    @Test
    fun manufacturerPrefixPicksClient() {
        // The first manufacturer entry reads as its company id (LE) followed by its payload.
        val pendoAd = ScanResult(device, ScanRecord.parseFromBytes(bytes(5, 0xFF, 0x50, 0x44, 0x41, 0x35)), -40, 0)
        assertTrue(NotepadClient.support(pendoAd))
        assertArrayEquals(PENDO_A5_PREFIX, pendoAd.manufacturerData)
        assertFalse(NotepadClient.support(ScanResult(device, ScanRecord.parseFromBytes(bytes(4, 0xFF, 0x57, 0x44, 0x4E)), 0, 0)))

        assertTrue(client(PENDO_A5_PREFIX + bytes(9)) is PendoClient)
        assertTrue(client(WACOM_CLR_PREFIX) is WacomClient)
        // Two bytes that match no known prefix make create throw.
        assertThrows(IllegalArgumentException::class.java) { client(bytes(0x57, 0x44)) }
        client(SOLRITEC_PREFIX).run {
            assertTrue(this is SolritecClient)
            callback = recorder
            connect()
            // The test expects a Solritec client's connect to report Disconnected as its only
            // event.
            assertTrue(events.single() is Disconnected)
        }
    }

    @Test
    fun realtimePacketsBecomePenPoints() {
        connect(PENDO_A5_PREFIX, "1b7e8271$PENDO", "1b7e8272$PENDO")
        // LE u16 x, y, pressure; a trailing partial pointer and other tags are ignored
        notify("1b7e8262$PENDO", 0x11, 13, 0x10, 0x27, 0x20, 0x4E, 0xFF, 1, 1, 0, 2, 0, 0, 0, 7)
        // Tag 0x12 is not a point tag, so this packet adds no events.
        notify("1b7e8262$PENDO", 0x12, 6, 1, 0, 1, 0, 1, 0)
        assertEquals(listOf(NotePenPointer(10000, 20000, -1, 511), NotePenPointer(1, 2, -1, 0)), events)

        connect(WACOM_CLR_PREFIX, "6e400001$WACOM", "6e400002$WACOM")
        // Wacom drops lost (x = y = 0xDDDD) and end (all 0xFFFF) points
        notify("00001525-1212-efde-1523-785feabcd123",
            0xA1, 18, 5, 0, 6, 0, 7, 0, 0xDD, 0xDD, 0xDD, 0xDD, 3, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF)
        assertEquals(listOf(NotePenPointer(5, 6, -1, 7)), events)
    }

    @Test
    fun commandFramesAndReplies() {
        val pendo = connect(PENDO_A5_PREFIX, "1b7e8271$PENDO", "1b7e8272$PENDO")
        // test() subscribes, and subscribing is what sends the request, so written can check the
        // frame at once: tag, length, value.
        val battery = pendo.getBatteryInfo().test()
        written(0x29, 1, 0)
        notify("1b7e8273$PENDO", 0x23, 1, 0) // not the awaited tag
        // Value 80, 1 under tag 0x2A gives BatteryInfo(80, true).
        notify("1b7e8273$PENDO", 0x2A, 2, 80, 1)
        battery.assertValue(BatteryInfo(80, true))
        val info = pendo.getMemoInfo().test()
        written(0x34, 1, 1)
        // The last four bytes are 1000 seconds, low byte first, which gives the 1_000_000 in
        // MemoInfo.
        notify("1b7e8273$PENDO", 0x36, 8, 7, 0, 0, 0, 0xE8, 3, 0, 0)
        info.assertValue(MemoInfo(0, 1_000_000, 0, 1))
        // An ack is the value [00] under the awaited tag; any other value is a NotepadError.
        val rename = pendo.setDeviceName("Pad").test()
        // Frame: tag 0x2B, length 3, then the bytes of "Pad".
        written(0x2B, 3, 0x50, 0x61, 0x64)
        notify("1b7e8273$PENDO", 0x23, 1, 1)
        rename.assertError(NotepadError::class.java)
        pendo.setMode(NotepadMode.REALTIME)
        // setMode is not subscribed, so the frame must be written on the call itself; the mode
        // reaches the callback only after the ack.
        written(0x21, 1, 0)
        notify("1b7e8273$PENDO", 0, 1, 0) // as coded, mode and delete acks come under tag 00
        assertEquals(listOf(NotepadMode.REALTIME), events)

        val wacom = connect(WACOM_CLR_PREFIX, "6e400001$WACOM", "6e400002$WACOM")
        val name = wacom.getDeviceName().test()
        written(0xBB, 1, 0)
        // The name ends in 0x0A, which is left out of the returned "Pad".
        notify("6e400003$WACOM", 0xBC, 4, 0x50, 0x61, 0x64, 0x0A)
        name.assertValue("Pad")
        val unterminated = wacom.getDeviceName().test()
        notify("6e400003$WACOM", 0xBC, 1, 0x50)
        // A reply with no 0x0A gives NoSuchElementException, not a shortened name.
        unterminated.assertError(NoSuchElementException::class.java)
        val delete = wacom.deleteMemo().test()
        written(0xCA, 1, 0)
        notify("6e400003$WACOM", 0, 1, 0)
        delete.assertComplete()
    }
}
