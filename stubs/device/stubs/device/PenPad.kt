// Stands in for the BLE pen pad (the Pendo A5 and Wacom CLR notepads), on Robolectric's Bluetooth shadows. Written
// from the io.solritec.notepad client code: it advertises the manufacturer data the scanner matches, serves the GATT
// services and characteristics the clients look up, answers each command with the tags and frames the clients read,
// sends pen points in realtime mode and keeps the memos written while not in realtime mode.
package stubs.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.solritec.notepad.DESC__CLIENT_CHAR_CONFIGURATION
import io.solritec.notepad.WACOM_CLR_PREFIX
import io.solritec.notepad.startWith
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * A pad with a fixed [address]. [model] is the manufacturer data as the app reads it (company id, then payload):
 * [PENDO] or [WACOM]; a Wacom model ending ".sa" takes the check-auth path, any other asks for the confirm key.
 * Every callback reaches the app through a main-looper post, as a radio link would deliver it.
 */
class PenPad @JvmOverloads constructor(val model: String, val address: String = "C0:FF:EE:00:00:01", name: String = "Notepad") {
    private val wacom = model.toByteArray().startWith(WACOM_CLR_PREFIX)
    private val main = Handler(Looper.getMainLooper())
    private val radio = Executors.newSingleThreadScheduledExecutor { Thread(it, "pen-pad").apply { isDaemon = true } }
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(address)
    private var advert: ScanResult? = null
    private var gatt: BluetoothGatt? = null
    private var relay: Relay? = null
    private val enabled = mutableSetOf<UUID>()
    private var realtime = false
    private var awaitingKey = false
    private var nameChunk = ByteArray(0)
    private var clockOffset = 0L
    private var page = ByteArray(0)
    private var stored = 0
    private val memos = mutableListOf<Memo>()
    var battery = 80
    /** The token of the user the pad is bound to: a ".sa" pad's access check rejects any other. Null: any token. */
    var owner: String? = null
    var charging = false
    var name = name
        set(value) { field = value; shadowOf(device).setName(value) }

    private class Memo(val id: Int, val createdAt: Long, val data: ByteArray)

    /** Services, each a list of (uuid, properties) with the service first: command, realtime, file sync. */
    private val layout = if (wacom) listOf(
        listOf("6e400001-b5a3-f393-e0a9-e50e24dcca9e" to 0, "6e400002-b5a3-f393-e0a9-e50e24dcca9e" to PROPERTY_WRITE,
            "6e400003-b5a3-f393-e0a9-e50e24dcca9e" to PROPERTY_NOTIFY),
        listOf("00001523-1212-efde-1523-785feabcd123" to 0, "00001524-1212-efde-1523-785feabcd123" to PROPERTY_NOTIFY,
            "00001525-1212-efde-1523-785feabcd123" to PROPERTY_INDICATE),
        listOf("ffee0001-bbaa-9988-7766-554433221100" to 0, "ffee0003-bbaa-9988-7766-554433221100" to PROPERTY_NOTIFY,
            "ffee0004-bbaa-9988-7766-554433221100" to PROPERTY_INDICATE,
            "ffee0002-bbaa-9988-7766-554433221100" to PROPERTY_WRITE_NO_RESPONSE)
    ) else listOf(
        listOf("8271" to 0, "8272" to PROPERTY_WRITE, "8273" to PROPERTY_NOTIFY),
        listOf("8261" to 0, "8262" to PROPERTY_NOTIFY),
        listOf("8281" to 0, "8283" to PROPERTY_NOTIFY, "8282" to PROPERTY_WRITE_NO_RESPONSE)
    ).map { s -> s.map { "1b7e${it.first}-2877-41c3-b46e-cf057c562023" to it.second } }
    private fun uuid(service: Int, index: Int) = UUID.fromString(layout[service][index].first)
    private val request = uuid(0, 1)
    private val response = uuid(0, 2)
    private val realtimeInput = uuid(1, 1)
    private val fileInput = uuid(2, 1)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::link)
    }

    /** Starts advertising: running scans see it at once, scans started later soon after their start. Needs Bluetooth on. */
    fun placeInRange() {
        // flags, complete local name, manufacturer data: each [length][type][data]
        fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
        val record = byteArrayOf(2, 1, 6) + ad(0x09, name.toByteArray()) + ad(0xFF, model.toByteArray())
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos())
        advert = result
        adapter.bluetoothLeScanner?.let { shadowOf(it) }?.run {
            addScanResult(result)
            scanCallbacks.forEach { callback: ScanCallback ->
                main.post { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }
    }

    /** Out of range: no longer advertised, and a live link drops. */
    fun takeAway() {
        adapter.bluetoothLeScanner?.let {
            ReflectionHelpers.getField<MutableSet<ScanResult>>(shadowOf(it), "scanResults").remove(advert)
        }
        advert = null
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** The pad's confirm key: answers a pending Wacom authorization request. */
    fun pressKey() {
        if (awaitingKey) { awaitingKey = false; reply(0xE4, byteArrayOf(0)) }
    }

    /** One pen stroke through the (x, y) points at [pressure], ended by a lifted (p = 0) point at the last one. */
    @JvmOverloads
    fun stroke(vararg xy: Int, pressure: Int = 256) {
        fun point(x: Int, y: Int, p: Int) = le(x, 2) + le(y, 2) + le(p, 2)
        var data = ByteArray(0)
        for (i in xy.indices step 2) data += point(xy[i], xy[i + 1], pressure)
        data += point(xy[xy.size - 2], xy.last(), 0)
        if (gatt != null && realtime) chunks(data).forEach { notify(realtimeInput, frame(if (wacom) 0xA1 else 0x11, it)) }
        else page += data
    }

    /** The strokes written since the last memo become a stored memo made at [createdAt] (one memo per second). */
    @JvmOverloads
    fun storeMemo(createdAt: Long = clock()) {
        memos += Memo(++stored, createdAt, page)
        page = ByteArray(0)
    }

    private fun link(g: BluetoothGatt) {
        val shadow = shadowOf(g)
        val app = shadow.gattCallback
        // Nothing in range answers: the direct connect fails with GATT_ERROR (133).
        if (advert == null) { main.post { app.onConnectionStateChange(g, 133, STATE_DISCONNECTED) }; return }
        layout.forEach { s ->
            val service = BluetoothGattService(UUID.fromString(s[0].first), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            s.drop(1).forEach { (uuid, properties) ->
                service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0).apply {
                    if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                        addDescriptor(BluetoothGattDescriptor(DESC__CLIENT_CHAR_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE))
                        shadow.allowCharacteristicNotification(this)
                    }
                })
            }
            shadow.addDiscoverableService(service)
        }
        gatt = g
        relay = Relay(app).also { shadow.setGattCallback(it) }
        shadow.notifyConnection(address)
    }

    /** Stands between the GATT shadow and the app's callback: sees the app's writes, posts every callback. */
    private inner class Relay(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == STATE_DISCONNECTED && g == gatt) {
                gatt = null; realtime = false; awaitingKey = false; nameChunk = ByteArray(0); enabled.clear()
            }
            main.post { app.onConnectionStateChange(g, status, newState) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            main.post { app.onServicesDiscovered(g, status) }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            main.post { app.onMtuChanged(g, mtu, status) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val on = d.value[0] != 0.toByte()
            main.post {
                if (on) enabled += d.characteristic.uuid else enabled -= d.characteristic.uuid
                app.onDescriptorWrite(g, d, status)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.copyOf()
            main.post {
                app.onCharacteristicWrite(g, c, status)
                if (c.uuid == request && g == gatt) command(bytes)
            }
        }
    }

    /** A command frame [tag][len][value]; Pendo and Wacom tags do not overlap. */
    private fun command(bytes: ByteArray) {
        val tag = bytes[0].toInt() and 0xFF
        val value = bytes.copyOfRange(2, 2 + bytes[1])
        val get = value.contentEquals(byteArrayOf(0))
        val ack = byteArrayOf(0)
        val setAck = if (wacom) 0x00 else 0x23
        val memo = memos.firstOrNull() ?: Memo(0, clock(), ByteArray(0))
        when (tag) {
            0x21, 0xB1 -> { realtime = value[0] == 0.toByte(); reply(0x00, ack) }
            0x26, 0xB6 -> if (get) reply(if (wacom) 0xBD else 0x2D, date(clock()))
                else { clockOffset = date(value) - System.currentTimeMillis(); reply(setAck, ack) }
            0x29, 0xB9 -> reply(tag + 1, byteArrayOf(battery.toByte(), if (charging) 1 else 0))
            0x2B, 0xBB -> if (get) reply(tag + 1, name.toByteArray() + if (wacom) byteArrayOf(0x0A) else byteArrayOf())
                else if (!wacom) { name = String(value); reply(setAck, ack) }
                else {
                    nameChunk += value
                    if (value.last() == 0x0A.toByte()) { name = String(nameChunk.copyOf(nameChunk.size - 1)); nameChunk = ByteArray(0) }
                    reply(setAck, ack)
                }
            0x31, 0xC1 -> reply(tag + 1, le(memos.size, 2))
            0x34 -> reply(0x36, le(memo.id, 4) + le((memo.createdAt / 1000).toInt(), 4))
            0xCC -> reply(0xCF, le(memo.data.size, 4) + date(memo.createdAt))
            0x33, 0xC3 -> {
                val crc = le(CRC32().apply { update(memo.data) }.value.toInt(), 4)
                reply(if (wacom) 0xC8 else 0x37, byteArrayOf(0xBE.toByte()))
                chunks(memo.data).forEach { notify(fileInput, it) }
                if (wacom) reply(0xC8, byteArrayOf(0xED.toByte()) + crc)
                else { reply(0x37, byteArrayOf(0xED.toByte())); reply(0x38, crc) }
            }
            0x39, 0xCA -> { if (memos.isNotEmpty()) memos.removeAt(0); reply(0x00, ack) }
            0xE6 -> reply(0x00, if (owner == null || owner == String(value)) ack else byteArrayOf(1))
            0xE7 -> awaitingKey = true
        }
    }

    private fun reply(tag: Int, value: ByteArray) = notify(response, frame(tag, value))

    /** A notification, sent only once the app has enabled it on that characteristic. */
    private fun notify(uuid: UUID, bytes: ByteArray) {
        val g = gatt ?: return
        val app = relay?.app ?: return
        if (uuid !in enabled) return
        val c = g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
        // Over the air a reply comes a little after the write that asked for it: the client listens for it only
        // once writeCharacteristic has returned on its own thread.
        radio.schedule({ main.post { if (g == gatt) { c.value = bytes; app.onCharacteristicChanged(g, c) } } }, 30, TimeUnit.MILLISECONDS)
    }

    private fun clock() = System.currentTimeMillis() + clockOffset

    /** Pendo: LE u32 seconds; Wacom: six BCD bytes, year after 2000, in local time. */
    private fun date(ms: Long): ByteArray = if (!wacom) le((ms / 1000).toInt(), 4) else Calendar.getInstance().run {
        timeInMillis = ms
        intArrayOf(get(Calendar.YEAR) - 2000, get(Calendar.MONTH) + 1, get(Calendar.DAY_OF_MONTH),
            get(Calendar.HOUR_OF_DAY), get(Calendar.MINUTE), get(Calendar.SECOND))
            .map { (it / 10 * 16 + it % 10).toByte() }.toByteArray()
    }

    private fun date(b: ByteArray): Long {
        val n = b.map { it.toInt() and 0xFF }
        if (!wacom) return (n[0] + (n[1] shl 8) + (n[2] shl 16) + (n[3].toLong() shl 24)) * 1000
        val d = n.map { it / 16 * 10 + it % 16 }
        return Calendar.getInstance().run {
            set(d[0] + 2000, d[1] - 1, d[2], d[3], d[4], d[5]); set(Calendar.MILLISECOND, 0); timeInMillis
        }
    }

    companion object {
        const val PENDO = "PDA5"
        const val WACOM = "UG-CLR"
    }
}

private fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }

/** [tag][length][value] */
private fun frame(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value

/** At most 18 bytes (three pen points) a notification: the link keeps its default MTU. */
private fun chunks(data: ByteArray) = (data.indices step 18).map { data.copyOfRange(it, minOf(it + 18, data.size)) }
