/*
 * Implements the notepad client for a Bluetooth LE pad that exchanges tagged command packets.
 * Connecting sets up the notification pipes first, then authenticates with the stored authToken.
 * Once authenticated, connectionState becomes Connected; otherwise it becomes Disconnected. Most
 * operations build a WacomCommand from a request tag, a payload, an expected reply tag and either
 * a name or a reply parser, then run it through executeCommand and reshape the result into a
 * Single or Completable. Live pen packets are decoded in parseRealtime. Stored memos are fetched
 * by switching mode, reading memo info, and gathering CRC-checked file-sync data. Top-level
 * helpers convert between epoch millis and six BCD date bytes.
 */
package io.solritec.notepad.wacom

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
import android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
import android.content.Context
import android.util.Log
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.toObservable
import io.reactivex.subjects.ReplaySubject
import io.solritec.notepad.AwaitConfirm
import io.solritec.notepad.BatteryInfo
import io.solritec.notepad.Connected
import io.solritec.notepad.Disconnected
import io.solritec.notepad.MemoData
import io.solritec.notepad.MemoInfo
import io.solritec.notepad.MemoSummary
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadClient
import io.solritec.notepad.NotepadError
import io.solritec.notepad.NotepadMode
import io.solritec.notepad.NotepadScanResult
import io.solritec.notepad.NotepadState
import io.solritec.notepad.TagValue
import io.solritec.notepad.VersionInfo
import io.solritec.notepad.bool
import io.solritec.notepad.crc32
import io.solritec.notepad.uint16
import io.solritec.notepad.uint8
import okio.ByteString
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

private const val TAG = "WacomClient"

class WacomClient(context: Context, scanResult: NotepadScanResult) : NotepadClient(context, scanResult) {
    override val SERV__COMMAND = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    override val CHAR__COMMAND_REQUEST = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")

    /**
     * Each response or input entry pairs a characteristic UUID with the descriptor value to
     * enable, either notification or indication, and receiveResponse reads from the UUID half
     * (.first).
     */
    override val CHAR__COMMAND_RESPONSE = (UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e") to ENABLE_NOTIFICATION_VALUE)

    override val SERV__REALTIME = UUID.fromString("00001523-1212-efde-1523-785feabcd123")
    /**
     * One realtime input reports by notification and the other by indication; the array is built
     * on first access.
     */
    override val CHAR__REALTIME_INPUTs by lazy {
        arrayOf(
            (UUID.fromString("00001524-1212-efde-1523-785feabcd123") to ENABLE_NOTIFICATION_VALUE),
            (UUID.fromString("00001525-1212-efde-1523-785feabcd123") to ENABLE_INDICATION_VALUE)
        )
    }

    override val SERV__FILESYNC = UUID.fromString("ffee0001-bbaa-9988-7766-554433221100")
    override val CHAR__FILE_OUTPUT = UUID.fromString("ffee0002-bbaa-9988-7766-554433221100")
    /**
     * The file-sync inputs follow the same split as the realtime ones: one notifies and one
     * indicates.
     */
    override val CHAR__FILE_INPUTs by lazy {
        arrayOf(
            (UUID.fromString("ffee0003-bbaa-9988-7766-554433221100") to ENABLE_NOTIFICATION_VALUE),
            (UUID.fromString("ffee0004-bbaa-9988-7766-554433221100") to ENABLE_INDICATION_VALUE)
        )
    }

    /**
     * The scan data bytes decoded with the platform default charset; completeConnection chooses
     * the auth path from this string's suffix.
     */
    var deviceModel = String(scanResult.data)
    private val sharedPreferences by lazy { context.getSharedPreferences("notepad", Context.MODE_PRIVATE) }

    init {
        Log.d(TAG, "connect deviceModel: $deviceModel")
    }

    /**
     * Models whose name ends in ".sa" take the check path; all others send the auth request.
     * Both need authToken: with none (no user logged in) the connection ends in Disconnected, as
     * the step is built once the pipes are up, inside the error handler. A token the check path
     * rejects ends in Disconnected with the Unauthorized cause.
     */
    override fun completeConnection() {
        val isQ1SeriesAuth = deviceModel.endsWith(".sa")
        establishPipes()
            .doOnComplete { Log.v(TAG, "onPipeEstablished") }
            .andThen(Completable.defer { if (!isQ1SeriesAuth) claimAuth(authToken!!)
            else checkAccess(authToken!!).flatMapCompletable {
                // An UNAUTHORIZED result is turned into a NotepadError so the subscriber's error
                // branch runs and can pick the Unauthorized cause.
                if (it == AccessResult.UNAUTHORIZED) Completable.error(NotepadError("CHECK_AUTH $it")) else Completable.complete()
            } })
            .subscribe({
                Log.v(TAG, "onAccessApproved")
                connectionState = Connected
            }, {
                Log.v(TAG, "onAccessDenied $it")
                // Only a NotepadError on the check path maps to Unauthorized; every failure on the
                // request path, and any other error type, gives Unknown.
                connectionState = Disconnected(if (isQ1SeriesAuth && it is NotepadError) NotepadState.Cause.Unauthorized else NotepadState.Cause.Unknown)
            })
    }

    /**
     * A check the pad acknowledges with [00] gives AUTHORIZED; any failure of the command, a
     * rejected token or no reply, becomes UNAUTHORIZED instead of an error.
     */
    private fun checkAccess(authToken: ByteArray): Single<AccessResult> =
        executeCommand(
            WacomCommand<Unit>(0xE6.toByte(), authToken, 0x00.toByte(), "CHECK_AUTH")
        ).ignoreElement().toSingleDefault(AccessResult.AUTHORIZED)
            .onErrorReturnItem(AccessResult.UNAUTHORIZED)

    /**
     * Writes the request, sets AwaitConfirm only after the write completes, and then watches
     * command responses. Only the first response passing command.intercept is handled. If no such
     * response arrives within 20 seconds, a timeout error is raised; any parsed value is
     * discarded, so only success or failure reaches the caller.
     */
    override fun claimAuth(authToken: ByteArray): Completable {
        val command = WacomCommand<Unit>(0xE7.toByte(), authToken, 0xE4.toByte(), "REQUEST_AUTH")
        return writeCommandRequest(command.request)
            .doOnComplete { connectionState = AwaitConfirm }
            .andThen(receiveResponse(CHAR__COMMAND_RESPONSE.first, "Response"))
            .filter(command.intercept).firstOrError()
            .timeout(20000, TimeUnit.MILLISECONDS)
            .flatMapMaybe(command.handle)
            .flatMapCompletable { Completable.complete() }
    }

    /**
     * Only an 0xA1 packet yields pointers. 0xA2 and 0xA3 packets are logged and return null, as
     * does any unknown tag, so null means there are no points to draw.
     */
    override fun parseRealtime(bytes: ByteArray): Array<NotePenPointer>? {
        val tagValue = TagValue(bytes)
        val byteBuff = ByteBuffer.wrap(tagValue.value).order(ByteOrder.LITTLE_ENDIAN)
        return when (tagValue.tag) {
            0xA1.toByte() -> {
                val pointers = NotePenPointer.create(tagValue.value)
                pointers.filter { point ->
                    when {
                        // A lost marker needs only x and y to match, and p then carries a sample
                        // count; for example, p = 3 is logged as 15 ms.
                        point.x == LOST_POINT && point.y == LOST_POINT -> {
                            Log.v(TAG, "onPointLost: time interval ${point.p * SAMPLE_INTERVAL_MS}")
                            false
                        }
                        // An end marker must match in all three fields, so a real point sharing
                        // only x and y with it is kept.
                        point.x == END_POINT && point.y == END_POINT && point.p == END_POINT -> {
                            Log.v(TAG, "onPointEnd: time interval 5")
                            false
                        }
                        else -> {
                            Log.v(TAG, "onPointReceive: time interval 5")
                            true
                        }
                    }
                }.toTypedArray()
            }
            0xA2.toByte() -> {
                // Skips the first two bytes of the value so the uint16 read next comes from offset
                // 2.
                byteBuff.run { position(position() + 2) }
                Log.v(TAG, "onPointerStart: time interval ${byteBuff.uint16 * SAMPLE_INTERVAL_MS}")
                null
            }
            0xA3.toByte() -> {
                Log.v(TAG, "onPointerLost: time interval ${byteBuff.uint16 * SAMPLE_INTERVAL_MS}")
                null
            }
            else -> null
        }
    }

    override fun batteryInfoCommand(): WacomCommand<BatteryInfo> {
        // Reads uint8 and then bool in order from the reply value, so the field order must follow
        // the reply layout.
        return WacomCommand(0xB9.toByte(), byteArrayOf(0x00), 0xBA.toByte(), tagValueHandle = { tagValue ->
            tagValue.valueBuffLE.run {
                Maybe.just(BatteryInfo(uint8, bool))
            }
        })
    }

    /**
     * A reply counts only if it ends in 0x0A, which is dropped before decoding. Without that byte
     * the Maybe is empty, and toSingle then fails with NoSuchElementException.
     */
    override fun getDeviceName(): Single<String> =
        executeCommand(
            WacomCommand(0xBB.toByte(), byteArrayOf(0x00), 0xBC.toByte(), { tagValue ->
                if (tagValue.value.last() != 0x0A.toByte()) Maybe.empty()
                else Maybe.just(String(tagValue.value.dropLast(1).toByteArray()))
            })
        ).toSingle()

    /**
     * Names of up to 18 bytes go out in one request with a trailing 0x0A. Longer names are split
     * in two: for example, 20 bytes become an 18-byte request followed by a 3-byte one (2 bytes
     * plus 0x0A). Names over 26 bytes are refused before anything is sent.
     */
    override fun setDeviceName(name: String): Completable {
        val bytes = name.toByteArray()
        if (bytes.size > 26) return Completable.error(NotepadError("Invalid parameter"))
        return if (bytes.size <= 18) executeCommand(
            WacomCommand<Unit>(0xBB.toByte(), bytes + 0x0A.toByte(), 0x00.toByte(), "SET_DEVICE_NAME")
        ).flatMapCompletable { Completable.complete() }
        else executeCommand(
            WacomCommand<Unit>(0xBB.toByte(), bytes.sliceArray(0..17), 0x00.toByte(), "SET_DEVICE_NAME")
        ).flatMapCompletable { Completable.complete() }
            .andThen(
                executeCommand(
                    WacomCommand<Unit>(0xBB.toByte(), (bytes.drop(18) + 0x0A.toByte()).toByteArray(), 0x0, "SET_DEVICE_NAME")
                ).flatMapCompletable { Completable.complete() }
            )
    }

    override fun getDeviceDate(): Single<Long> =
        executeCommand(
            WacomCommand(0xB6.toByte(), byteArrayOf(0x00), 0xBD.toByte(), { tagValue ->
                Maybe.just(tagValue.valueBuffLE.bufferDate)
            })
        ).toSingle()

    /**
     * Uses the same request tag as getDeviceDate, but the six BCD date bytes replace the [00]
     * argument.
     */
    override fun setDeviceDate(date: Long): Completable =
        executeCommand(
            WacomCommand<Unit>(0xB6.toByte(), date.dateBuffer.array(), 0x0, "SET_DEVICE_DATE")
        ).flatMapCompletable { Completable.complete() }

    override fun getVersionInfo(): Single<VersionInfo> {
        TODO("not implemented")
    }

    /**
     * Fire-and-forget: the connection priority is requested on subscribe, before the command goes
     * out. callback.onModeChange fires only on success, and failures are only logged.
     */
    override fun setMode(mode: NotepadMode) {
        when (mode) {
            NotepadMode.REALTIME -> executeCommand(
                WacomCommand<Unit>(0xB1.toByte(), byteArrayOf(0x00), 0x0, "REQUEST_MODE")
            ).doOnSubscribe { this.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
            NotepadMode.COMMON ->
                executeCommand(WacomCommand<Unit>(0xB1.toByte(), byteArrayOf(0x02), 0x0, "REQUEST_MODE"))
                    .doOnSubscribe { this.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED) }
        }.flatMapCompletable { Completable.complete() }
            .subscribeBy(onComplete = { callback?.onModeChange(mode) }, onError = { Log.v(TAG, "onModeFailed $it") })
    }

    override fun getMemoSummary(): Single<MemoSummary> =
        executeCommand(
            WacomCommand(0xC1.toByte(), byteArrayOf(0x00), 0xC2.toByte(), { tagValue ->
                Maybe.just(MemoSummary(tagValue.valueBuffLE.uint16))
            })
        ).toSingle()

    override fun getMemoInfo(): Single<MemoInfo> =
        executeCommand(
            WacomCommand(0xCC.toByte(), byteArrayOf(0x00), 0xCF.toByte(), { tagValue ->
                tagValue.valueBuffLE.run {
                    // int consumes four bytes, so bufferDate then reads the six BCD bytes that
                    // follow.
                    Maybe.just(MemoInfo(int.toLong(), bufferDate, 0, 1))
                }
            })
        ).toSingle()

    /**
     * Switches to mode argument 0x01 with high priority, reads memo info, and then sends a raw C3
     * 01 00 request. The resulting transfer is collected and parsed into pointers paired with that
     * memo info.
     */
    override fun syncMemo(): Single<MemoData> =
        executeCommand(
            WacomCommand<Unit>(0xB1.toByte(), byteArrayOf(0x01), 0x00, "REQUEST_MODE")
        ).doOnSubscribe { requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
            .flatMapCompletable { Completable.complete() }
            .andThen(getMemoInfo())
            .flatMap { memoInfo ->
                writeCommandRequest(byteArrayOf(0xC3.toByte(),0x01,0x00))
                    .andThen(collectData())
                    .map {
                        // Logs the collected bytes as hex in chunks of at most 2000 bytes, so one
                        // log line is not too long.
                        it.toObservable().buffer(2000).forEach {
                            Log.i("SolritecClient", "receiveMemoData ${it.toByteArray().run { ByteString.of(*this).hex() }}")
                        }
                        MemoData(memoInfo, NotePenPointer.create(it))
                    }
        }

    /**
     * Concatenates file-input packets that arrive between a start packet and an end packet, then
     * checks them against the CRC sent in the end packet. A mismatch raises a NotepadError. If no
     * data arrives, reduce is empty, and flatMapSingle then signals NoSuchElementException.
     */
    private fun collectData(): Single<ByteArray> {
        val response = receiveResponse(CHAR__COMMAND_RESPONSE.first, "Response")
        // The start packet must carry tag 0xC8 with a value of exactly one byte, 0xBE.
        val start = response.filter { TagValue(it).run { tag == 0xC8.toByte() && value.contentEquals(byteArrayOf(0xBE.toByte())) } }
        // The end packet carries tag 0xC8 with a value starting 0xED, followed by the four CRC
        // bytes that crcSingle slices out.
        val end = response.filter { TagValue(it).run { tag == 0xC8.toByte() && value.first() == 0xED.toByte() } }
        // Subscribed right away so the end packet carrying the CRC is replayed once the data is collected
        val crcSingle = end.subscribeWith(ReplaySubject.create<ByteArray>())
            .map { TagValue(it).value.slice(1..4).toByteArray() }
            .firstOrError()
        // skipUntil and takeUntil leave out the start and end packets themselves, so only payload
        // between them is reduced.
        return fileInputSubject.skipUntil(start)
            .takeUntil(end)
            .reduce { t1, t2 -> t1 + t2 }
            .flatMapSingle { data ->
                crcSingle
                    .flatMap { dataCrc ->
                        val calcOfDataCrc32 = ByteBuffer.wrap(data).crc32
                        if (calcOfDataCrc32.contentEquals(dataCrc)) Single.just(data)
                        else Single.error(NotepadError("Data CRC fail"))
                    }
            }
    }

    override fun deleteMemo(): Completable =
        executeCommand(
            WacomCommand<Unit>(0xCA.toByte(), byteArrayOf(0x00), 0x0, "DELETE_MEMO")
        ).flatMapCompletable { Completable.complete() }

    override fun upgrade(upgradeFile: File): Observable<Int> {
        TODO("not implemented")
    }
}

/**
 * LOST_POINT and END_POINT are markers compared against decoded pointer fields. Both bytes are
 * equal, so the byte order does not change either value.
 */
val LOST_POINT = ByteBuffer.wrap(byteArrayOf(0xDD.toByte(), 0xDD.toByte())).order(ByteOrder.LITTLE_ENDIAN).uint16
val END_POINT = ByteBuffer.wrap(byteArrayOf(0xFF.toByte(), 0xFF.toByte())).order(ByteOrder.LITTLE_ENDIAN).uint16

/**
 * Each realtime sample stands for 5 ms, so sample counts are multiplied by this value when logged.
 */
const val SAMPLE_INTERVAL_MS = 5

// Reads one BCD-encoded byte as a decimal number
private fun ByteBuffer.getHexDecimal(): Int = uint8.let { (it / 16) * 10 + (it % 16) }

// Encodes a two-digit decimal number as one BCD byte
private fun Int.getDecimalHex(): Byte = ((this / 10) * 16 + (this % 10)).toByte()

/**
 * Reads six BCD bytes in order: year offset from 2000, month, day, hour, minute, second. Kotlin
 * evaluates the arguments left to right, which keeps the reads in that order. For example, byte
 * 0x59 gives 5 × 10 + 9 = 59.
 */
val ByteBuffer.bufferDate: Long get() {
    val calendar = Calendar.getInstance()
    // Calendar months count from zero, hence the minus one; the conversion uses the device's
    // default time zone.
    calendar.set(getHexDecimal() + 2000, getHexDecimal() - 1, getHexDecimal(),
            getHexDecimal(), getHexDecimal(), getHexDecimal())
    // set() leaves the milliseconds of the current time, so they are cleared to make the result
    // depend only on the bytes read.
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

val Long.dateBuffer: ByteBuffer get() {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this

    // Inverse of bufferDate; each field must fit two BCD digits, so the year must be 2000-2099.
    val byteArray = byteArrayOf((calendar.get(Calendar.YEAR) - 2000).getDecimalHex(),
            (calendar.get(Calendar.MONTH) + 1).getDecimalHex(),
            calendar.get(Calendar.DAY_OF_MONTH).getDecimalHex(),
            calendar.get(Calendar.HOUR_OF_DAY).getDecimalHex(),
            calendar.get(Calendar.MINUTE).getDecimalHex(),
            calendar.get(Calendar.SECOND).getDecimalHex())
    // wrap leaves the position at 0, so array() hands setDeviceDate all six bytes.
    return ByteBuffer.wrap(byteArray)
}
