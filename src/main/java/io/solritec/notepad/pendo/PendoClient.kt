/*
 * Implements a notepad client for one pen device over Bluetooth LE: it gives the base client its
 * GATT service and characteristic UUIDs and turns each device operation into a tagged command sent
 * through executeCommand, whose reply is matched by response tag and decoded from a little-endian
 * buffer. Realtime pen points arrive on their own characteristic and are decoded only when tagged
 * 0x11. Memo sync runs in a fixed order: fetch memo info, write a transfer request, then gather
 * file chunks between begin and end markers and check them against a CRC sent afterwards. Two
 * extension properties convert between millisecond timestamps and the device's 4-byte seconds
 * format.
 */
package io.solritec.notepad.pendo

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import android.util.Log
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import io.solritec.notepad.BatteryInfo
import io.solritec.notepad.MemoData
import io.solritec.notepad.MemoInfo
import io.solritec.notepad.MemoSummary
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadCommand
import io.solritec.notepad.NotepadClient
import io.solritec.notepad.NotepadError
import io.solritec.notepad.NotepadMode
import io.solritec.notepad.NotepadScanResult
import io.solritec.notepad.TagValue
import io.solritec.notepad.VersionInfo
import io.solritec.notepad.bool
import io.solritec.notepad.crc32
import io.solritec.notepad.uint16
import io.solritec.notepad.uint32
import io.solritec.notepad.uint8
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okio.ByteString

internal const val TAG = "PendoClient"

class PendoClient(context: Context, scanResult: NotepadScanResult) : NotepadClient(context, scanResult) {
    override val SERV__COMMAND = UUID.fromString("1b7e8271-2877-41c3-b46e-cf057c562023")!!
    override val CHAR__COMMAND_REQUEST = UUID.fromString("1b7e8272-2877-41c3-b46e-cf057c562023")!!
    /**
     * Each notifying characteristic is paired with the descriptor value to write, so the base
     * client knows which ones to subscribe to.
     */
    override val CHAR__COMMAND_RESPONSE = UUID.fromString("1b7e8273-2877-41c3-b46e-cf057c562023")!! to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    override val SERV__REALTIME = UUID.fromString("1b7e8261-2877-41c3-b46e-cf057c562023")!!
    /**
     * Built lazily as arrays so the realtime and file inputs can list more than one
     * characteristic.
     */
    override val CHAR__REALTIME_INPUTs by lazy {
        arrayOf(UUID.fromString("1b7e8262-2877-41c3-b46e-cf057c562023")!! to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }
    override val SERV__FILESYNC = UUID.fromString("1b7e8281-2877-41c3-b46e-cf057c562023")!!
    override val CHAR__FILE_OUTPUT = UUID.fromString("1b7e8282-2877-41c3-b46e-cf057c562023")!!
    override val CHAR__FILE_INPUTs by lazy {
        arrayOf(UUID.fromString("1b7e8283-2877-41c3-b46e-cf057c562023")!! to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    /**
     * Any frame whose tag is not 0x11 yields null rather than pen points.
     */
    override fun parseRealtime(bytes: ByteArray): Array<NotePenPointer>? {
        val tagValue = TagValue(bytes)
        if (tagValue.tag == 0x11.toByte()) {
            return NotePenPointer.create(tagValue.value)
        }

        return null
    }

    override fun batteryInfoCommand(): NotepadCommand<BatteryInfo> {
        // request tag 41, answered with tag 42
        return PendoCommand(41.toByte(), byteArrayOf(0), 42.toByte()) { tagValue ->
            tagValue.valueBuffLE.let {
                // The battery reply is read in order: first byte as percent, then a boolean for
                // the charging state.
                Maybe.just(BatteryInfo(
                    percent = it.uint8,
                    charging = it.bool
                ))
            }
        }
    }

    override fun getDeviceName(): Single<String> {
        // request tag 43, answered with tag 44
        return executeCommand(PendoCommand(43.toByte(), byteArrayOf(0), 44.toByte()) { tagValue ->
            val deviceName = String(tagValue.value, Charsets.UTF_8)
            Maybe.just(deviceName)
        }).toSingle()
    }

    override fun setDeviceName(name: String): Completable {
        val bytes = name.toByteArray(Charsets.UTF_8)
        // The set request reuses get tag 43 with the name bytes as payload; the result value is
        // discarded and only completion or error is passed on.
        return executeCommand(PendoCommand<Unit>(43.toByte(), bytes)).flatMapCompletable {
            Completable.complete()
        }
    }
    
    override fun getDeviceDate(): Single<Long> {
        // request tag 38, answered with tag 45
        return executeCommand(PendoCommand(38.toByte(), byteArrayOf(0), 45.toByte()) { tagValue ->
            tagValue.valueBuffLE.let {
                Maybe.just(it.bufferDate)
            }
        }).toSingle()
    }

    override fun setDeviceDate(date: Long): Completable {
        // array() returns the whole 4-byte backing array, whatever position putInt left the buffer
        // at.
        val bytes = date.dateBuffer.array()
        return executeCommand(PendoCommand<Unit>(38.toByte(), bytes)).flatMapCompletable {
            Completable.complete()
        }
    }

    override fun getVersionInfo(): Single<VersionInfo> {
        TODO("not implemented")
    }

    override fun setMode(mode: NotepadMode) {
        // mode request tag 33: value 0 selects realtime, 1 selects common
        when(mode) {
            // The priority request runs on subscription, so the link speed changes before the mode
            // command is sent: high for realtime streaming, balanced otherwise.
            NotepadMode.REALTIME -> executeCommand(PendoCommand<Unit>(33.toByte(), byteArrayOf(0), 0.toByte(), "REQUEST_MODE"))
                .doOnSubscribe { requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
            NotepadMode.COMMON -> executeCommand(PendoCommand<Unit>(33.toByte(), byteArrayOf(1), 0.toByte(), "REQUEST_MODE"))
                .doOnSubscribe { requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
        }.flatMapCompletable { Completable.complete() }
        .subscribeBy(onError = { Log.v(TAG, "onModeFailed $it") }) { callback?.onModeChange(mode) }
    }

    override fun getMemoSummary(): Single<MemoSummary> {
        // request tag 49, answered with tag 50
        return executeCommand(PendoCommand(49.toByte(), byteArrayOf(0), 50.toByte()) { tagValue ->
            tagValue.valueBuffLE.let {
                Maybe.just(MemoSummary(memoCount = it.uint16))
            }
        }).toSingle()
    }

    override fun getMemoInfo(): Single<MemoInfo> {
        val cmd = byteArrayOf(0x01)
        // request tag 52, answered with tag 54
        return executeCommand(PendoCommand(52.toByte(), cmd, 54.toByte()) { tagValue ->
            tagValue.valueBuffLE.let {
                // Reading the int moves the buffer position on by 4 bytes, so bufferDate then
                // reads the next 4 bytes as the creation time.
                it.int // the memo id, not kept
                Maybe.just(MemoInfo(
                    createdAt = it.bufferDate,
                    sizeInByte = 0,
                    partIndex = 0,
                    partCount = 1))
            }
        }).toSingle()
    }

    override fun syncMemo(): Single<MemoData> {
        // Memo info is requested first so its result can be attached to the data; the transfer
        // request is written raw and collectData is subscribed only after that write completes.
        return getMemoInfo().flatMap { memoInfo ->
            writeCommandRequest(byteArrayOf(51, 0x01, 0x00)).andThen(collectData().map { dataArray ->
                dataArray.toObservable().buffer(2000).forEach {
                    val byteArray = it.toByteArray()
                    Log.i("SolritecClient", "receiveMemoData ${ByteString.of(*byteArray).hex()}")
                }
                // The pen points are parsed from the whole CRC-checked byte array.
                MemoData(memoInfo, NotePenPointer.create(dataArray))
            })
        }
    }

    private fun collectData(): Single<ByteArray> {
        // Begin markers, end markers and the checksum are all read from the same response stream.
        val response = receiveResponse(CHAR__COMMAND_RESPONSE.first, "Response")
        // file transfer is framed by tag 55 carrying 0xBE (begin) and 0xED (end)
        val beginSub = response
            .filter {
                val tagValue = TagValue(it)
                tagValue.tag == 55.toByte() && tagValue.value.contentEquals(byteArrayOf(0xBE.toByte()))
            }
        val endSub = response
            .filter {
                val tagValue = TagValue(it)
                tagValue.tag == 55.toByte() && tagValue.value.contentEquals(byteArrayOf(0xED.toByte()))
            }
        // File chunks are dropped until a begin marker, kept until an end marker, and joined in
        // arrival order; with no chunks in between, reduce completes empty.
        val fileMaybe = fileInputSubject
            .skipUntil(beginSub)
            .takeUntil(endSub)
            .reduce { t1, t2 -> t1 + t2 }

        // checksum of the transferred data arrives with tag 56
        val crcSub = response
            .filter { TagValue(it).tag == 56.toByte() }
            .map { TagValue(it).value }
            .firstOrError()

        // The CRC is awaited only once the joined file is ready; if fileMaybe is empty, RxJava's
        // flatMapSingle signals NoSuchElementException instead.
        return fileMaybe.flatMapSingle { bytes ->
            crcSub.flatMap { crcBytes ->
                val byteBuffer = ByteBuffer.wrap(bytes)
                // The CRC computed over the joined bytes must equal, byte for byte, the value from
                // tag 56.
                if (byteBuffer.crc32.contentEquals(crcBytes)) {
                    Single.just(bytes)
                } else {
                    Single.error(NotepadError("Data CRC fail"))
                }
            }
        }
    }

    override fun deleteMemo(): Completable {
        // delete request tag 57
        return executeCommand(PendoCommand<Unit>(57.toByte(), byteArrayOf(0), 0.toByte(), "DELETE_MEMO")).flatMapCompletable {
            Completable.complete()
        }
    }

    override fun upgrade(upgradeFile: File): Observable<Int> {
        TODO("not implemented")
    }
}

/*
 * Reads a little-endian uint32 UNIX timestamp in seconds and returns it in milliseconds.
 */
val ByteBuffer.bufferDate: Long get() {
  // order() switches the buffer itself to little-endian, so this also affects later reads by the
  // caller; for example 1,000 seconds becomes 1,000,000 ms.
  return  order(ByteOrder.LITTLE_ENDIAN).uint32
    .let { TimeUnit.SECONDS.toMillis(it) }
}

/*
 * Writes a millisecond timestamp as a little-endian 4-byte seconds value.
 */
val Long.dateBuffer: ByteBuffer get() =
    TimeUnit.MILLISECONDS.toSeconds(this).toInt().let {
      // toSeconds truncates, so 1,500 ms is written as 1 second (bytes 01 00 00 00); second counts
      // above Int.MAX_VALUE wrap when cast to Int.
      ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(it)
    }
