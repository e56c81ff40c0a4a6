/*
 * Abstract Bluetooth LE client for the supported notepads: it turns Android GATT callbacks into
 * RxJava streams and leaves each device's commands, characteristic UUIDs and realtime parsing to
 * subclasses, which create picks from manufacturer data. connect opens the GATT link. A successful
 * connection starts service discovery, then completeConnection enables notifications on the
 * command, file and realtime characteristics one after another and runs the optional access check
 * before the state becomes Connected. Each callback pushes into a PublishSubject, and the request
 * helpers subscribe to the matching subject before issuing the GATT call so the reply is not
 * missed. The file ends with prefix matching, unsigned ByteBuffer readers, checksum helpers and a
 * manufacturer-data extension.
 */
package io.solritec.notepad

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.solritec.notepad.pendo.PendoClient
import io.solritec.notepad.wacom.WacomClient
import io.solritec.notepad.solritec.SolritecClient
import io.solritec.util.zip.CRC16
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

//    Pendo A5, Wacom CLR & Solritec

@SuppressLint("MissingPermission")
abstract class NotepadClient protected constructor(context: Context, var scanResult: NotepadScanResult) {

    abstract fun setMode(mode: NotepadMode)

    abstract fun getMemoSummary(): Single<MemoSummary>

    abstract fun getMemoInfo(): Single<MemoInfo>

    abstract fun syncMemo(): Single<MemoData>

    abstract fun deleteMemo(): Completable

    /**
     * A command whose handler yields an empty Maybe is turned into a NotepadError, so the Single
     * ends with a BatteryInfo or an error and never completes empty.
     */
    open fun getBatteryInfo(): Single<BatteryInfo> = executeCommand(batteryInfoCommand())
        .switchIfEmpty(Single.error(NotepadError("Empty error")))

    abstract fun getVersionInfo(): Single<VersionInfo>

    abstract fun getDeviceName(): Single<String>

    abstract fun setDeviceName(name: String): Completable

    abstract fun getDeviceDate(): Single<Long>

    abstract fun setDeviceDate(date: Long): Completable

    abstract fun upgrade(upgradeFile: File): Observable<Int>

    /**
     * Stores the token for completeConnection's access check; a null token skips that check. Each
     * call replaces connectGatt, so callbacks still arriving from an earlier BluetoothGatt object
     * are dropped by the gatt != connectGatt checks in gattCallback. autoConnect is false, so
     * Android makes one direct connection attempt instead of waiting for the device in the
     * background.
     */
    @JvmOverloads
    open fun connect(authToken: ByteArray? = null) {
        Log.i(TAG, "connect $authToken")
        this.authToken = authToken
        connectGatt = bluetoothManager.adapter.getRemoteDevice(scanResult.address).connectGatt(appContext, false, gattCallback)
        connectionState = Connecting
    }

    @JvmOverloads
    open fun disconnect(disclaim: Boolean = false) {
        Log.i(TAG, "disconnect disclaim($disclaim)")
        // Returns at once if connect was never called or the state is already Disconnected.
        if (connectGatt == null) return
        if (connectionState is Disconnected) return

        // disclaimAuth runs first only when disclaim is set and the link is fully Connected;
        // otherwise nothing is sent before the disconnect.
        val disclaimAuth = when {
            !disclaim || connectionState !is Connected -> Completable.complete()
            else -> disclaimAuth()
        }
        // The listener is subscribed before disconnect() is issued because a PublishSubject does
        // not replay, so the disconnect event cannot be missed. close() runs only after a
        // successful STATE_DISCONNECTED within 2000 ms. On timeout it is not called, and the
        // client ends Disconnected.
        disclaimAuth.andThen(gattConnectionSubject.doOnSubscribe { connectGatt?.disconnect() }
            .filter { it.first == STATE_DISCONNECTED && it.second == GATT_SUCCESS }.firstOrError()
            .timeout(2000, TimeUnit.MILLISECONDS).doOnSuccess { connectGatt?.close() })
            .subscribe({}, {
                // Any failure, from disclaimAuth or from the 2000 ms timeout, forces Disconnected
                // unless the state already is, so the callback hears of it once.
                Log.v(TAG, "onDisconnectFailed $it")
                if (connectionState !is Disconnected) connectionState = Disconnected()
            })
    }

    /**
     * Releases the GATT object without changing connectionState or notifying the callback.
     */
    open fun close() {
        Log.i(TAG, "close")
        connectGatt?.close()
    }

    var callback: Callback? = null

    /**
     * Synchronized because it is set from GATT callback threads as well as from Rx subscribers.
     * Every assignment notifies the callback, even when the value is unchanged, which is why
     * callers test !is Disconnected before setting it again.
     */
    @get:Synchronized
    @set:Synchronized
    var connectionState: NotepadState = Disconnected()
        protected set(value) {
            field = value
            callback?.onConnectionStateChange(value)
        }

    private val TAG = toString()

    private val appContext = context.applicationContext
    private val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private var connectGatt: BluetoothGatt? = null
    protected var authToken: ByteArray? = null
    /**
     * Created on first use, either by the first connection-state callback or by disconnect
     * subscribing to it. Its own subscriber starts service discovery on a successful connect and
     * maps every other event, including a connected report with a failure status, to Disconnected.
     */
    private val gattConnectionSubject: Subject<Pair<Int, Int>> by lazy {
        PublishSubject.create<Pair<Int, Int>>().apply {
            subscribeBy(onNext = { (newState, status) ->
                when {
                    newState == STATE_CONNECTED && status == GATT_SUCCESS -> connectGatt?.discoverServices()
                    connectionState !is Disconnected -> connectionState = Disconnected()
                }
            })
        }
    }
    /**
     * Receives only MTUs reported with GATT_SUCCESS.
     */
    protected val mtuConfigSubject: Subject<Int> = PublishSubject.create<Int>()
    /**
     * Carries the characteristic of each successful descriptor write; setNotifiable waits on it.
     */
    private val characteristicConfigSubject: Subject<BluetoothGattCharacteristic> =
        PublishSubject.create<BluetoothGattCharacteristic>()
    /**
     * Carries every notification from any characteristic; the realtime, file input and command
     * response streams each filter it by UUID.
     */
    protected val valueChangeSubject: Subject<Pair<BluetoothGattCharacteristic, ByteArray>> by lazy {
        PublishSubject.create<Pair<BluetoothGattCharacteristic, ByteArray>>().apply {
            subscribe {
                Log.v(TAG, "onValueChanged: ${it.first} ${it.second.contentToString()}")
            }
        }
    }

    /**
     * The UUID list is read inside the filter for each event rather than here, because a
     * subclass's abstract properties are not yet initialised while this superclass init runs. A
     * null from parseRealtime dispatches nothing.
     */
    init {
        // Realtime input is parsed into pen pointers and forwarded to the callback
        valueChangeSubject.filter { CHAR__REALTIME_INPUTs.map { input -> input.first }.contains(it.first.uuid) }
            .subscribeBy(onNext = {
                parseRealtime(it.second)?.let { pointers -> callback?.onPointerEvent(*pointers) }
            })
    }

    /**
     * Any AccessResult emitted by the access check sets Connected; only an error, such as a
     * setNotifiable timeout, sets Disconnected. The 0L for seconds is handed to the subclass's
     * checkAccess unchanged.
     */
    protected open fun completeConnection() {
        val accessCheck =
            authToken?.let { checkAccess(it, 0L) } ?: Single.just(AccessResult.CONFIRMED)
        establishPipes().doOnComplete { Log.v(TAG, "onPipeEstablished") }
            .andThen(accessCheck).subscribe({
                Log.v(TAG, "onAccessApproved $it")
                connectionState = Connected
            }, {
                Log.v(TAG, "onAccessDenied $it")
                connectionState = Disconnected()
            })
    }

    /**
     * Enables the command response, then each file input, then each realtime input strictly in
     * sequence. andThen and concatMapCompletable start the next descriptor write only after the
     * previous one is confirmed, which keeps to Android's one pending GATT operation at a time. A
     * single failure or timeout ends the whole chain with that error.
     */
    protected open fun establishPipes(): Completable = setNotifiable(SERV__COMMAND, CHAR__COMMAND_RESPONSE, true)
        .andThen(Observable.fromArray(*CHAR__FILE_INPUTs).concatMapCompletable {
            setNotifiable(
                SERV__FILESYNC, it, true
            )
        }).andThen(Observable.fromArray(*CHAR__REALTIME_INPUTs).concatMapCompletable {
            setNotifiable(SERV__REALTIME, it, true)
        })

    /**
     * The default grants access without contacting the device; subclasses that authenticate
     * override this together with claimAuth and disclaimAuth.
     */
    protected open fun checkAccess(authToken: ByteArray, seconds: Long): Single<AccessResult> =
        Single.just(AccessResult.CONFIRMED)

    protected open fun claimAuth(authToken: ByteArray): Completable = Completable.complete()

    protected open fun disclaimAuth(): Completable = Completable.complete()

    protected fun requestConnectionPriority(priority: Int) {
        connectGatt?.requestConnectionPriority(priority)
    }

    /**
     * Subscribes to the MTU subject before sending the request so the reply cannot slip past. It
     * completes only when the device reports exactly the requested size. If the negotiated MTU
     * differs or the request fails, nothing matches, and with no timeout the Completable keeps
     * waiting.
     */
    protected fun requestMtu(mtu: Int): Completable = mtuConfigSubject
        .doOnSubscribe { connectGatt?.requestMtu(mtu) }
        .filter { it == mtu }
        .firstOrError().doOnSuccess { Log.d(TAG, "requestMtu $it") }.toCompletable()

    /**
     * setCharacteristicNotification runs as soon as this method is called, while the client
     * configuration descriptor is written only on subscription. The result completes on the first
     * successful descriptor write whose characteristic and service UUIDs both match, or fails
     * after timeout_ms, which defaults to 2000 ms.
     */
    protected fun setNotifiable(
        service: UUID,
        charInfo: Pair<UUID, ByteArray>,
        enabled: Boolean,
        timeout_ms: Long = 2000L
    ): Completable = connectGatt?.getService(service)?.getCharacteristic(charInfo.first).also {
        connectGatt?.setCharacteristicNotification(it, enabled)
    }.let { c ->
        characteristicConfigSubject
            .doOnSubscribe {
                // If the service or characteristic is missing, c and descriptor are null and no
                // write is issued, so the Completable ends with the timeout error.
                val descriptor = c?.getDescriptor(DESC__CLIENT_CHAR_CONFIGURATION)
                descriptor?.value =
                    if (enabled) charInfo.second else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                connectGatt?.writeDescriptor(descriptor)
            }
            .filter { it.uuid == charInfo.first && it.service.uuid == service }
            .firstOrError()
            .toCompletable()
            .timeout(timeout_ms, TimeUnit.MILLISECONDS)
    }

    /**
     * Holds each successful characteristic write with the value stored on the characteristic,
     * which writeValue set just before writing.
     */
    private val writeValueSubject: Subject<Pair<BluetoothGattCharacteristic, ByteArray>> by lazy {
        PublishSubject.create<Pair<BluetoothGattCharacteristic, ByteArray>>().apply {
            subscribeBy(onNext = {
                Log.v(TAG, "onValueWrite: ${it.second.contentToString()}")
            })
        }
    }

    /**
     * Without confirmed, the result completes as soon as writeCharacteristic has been called,
     * whatever the device replies. With confirmed, ambWith subscribes to write confirmations
     * before writeAction runs. The result then follows whichever source ends first: a successful
     * write callback for this UUID carrying identical bytes, or writeAction, whose completion is
     * held back 2000 ms by delay.
     */
    protected fun writeValue(
        service: UUID,
        characteristic: UUID,
        bytes: ByteArray,
        confirmed: Boolean = false
    ): Completable {
        // Runs only on subscription. A null connectGatt, service or characteristic makes !! throw,
        // and fromAction turns that into onError.
        val writeAction = Completable.fromAction {
            connectGatt?.getService(service)?.getCharacteristic(characteristic)!!.also {
                it.value = bytes
            }.let {
                connectGatt?.writeCharacteristic(it)
            }
        }
        if (!confirmed) return writeAction
        return writeValueSubject
            .filter { (uuid, value) ->
                uuid.uuid == characteristic
                        && value.contentEquals(bytes)
            }
            .firstOrError().toCompletable().ambWith(
                writeAction.delay(2000L, TimeUnit.MILLISECONDS).timeout(2000L, TimeUnit.MILLISECONDS)
            )
    }

    private val readValueSubject: Subject<Pair<BluetoothGattCharacteristic, ByteArray>> by lazy {
        PublishSubject.create<Pair<BluetoothGattCharacteristic, ByteArray>>().apply {
            subscribeBy(onNext = {
                Log.v(TAG, "onValueRead: ${it.second.contentToString()}")
            })
        }
    }

    /**
     * Starts the read on subscription, after the subject is already being listened to. It succeeds
     * with the first read callback for that characteristic UUID whatever its status, and it has no
     * timeout.
     */
    @Suppress("unused")
    protected fun readValue(
        service: UUID,
        characteristic: UUID
    ): Single<Pair<BluetoothGattCharacteristic, ByteArray>> = readValueSubject
        .doOnSubscribe {
            val c = connectGatt?.getService(service)?.getCharacteristic(characteristic)!!
            connectGatt?.readCharacteristic(c)
        }
        .filter { it.first.uuid == characteristic }
        .firstOrError()

    /**
     * Each handler ignores callbacks from any BluetoothGatt other than the current connectGatt and
     * only forwards the event into its subject; the request helpers do the waiting.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (gatt != connectGatt) return
            Log.v(TAG, "onConnectionStateChange: status($status), newState($newState)")
            gattConnectionSubject.onNext(newState to status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (gatt != connectGatt) return
            if (status == GATT_SUCCESS) mtuConfigSubject.onNext(mtu)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (gatt != connectGatt) return
            // A failed discovery is ignored, which leaves the state Connecting; on success the
            // service tree is logged and the connection is completed.
            if (status == GATT_SUCCESS) {
                gatt?.services?.map { service ->
                    Log.v(TAG, "Service ${service.uuid}")
                    service.characteristics.map { characteristic ->
                        Log.v(TAG, "    Characteristic ${characteristic.uuid}")
                        characteristic.descriptors.map { descriptor ->
                            Log.v(TAG, "        Descriptor ${descriptor.uuid}")
                        }
                    }
                }
                completeConnection()
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int
        ) {
            if (gatt != connectGatt) return
            characteristic?.let {
                Log.v(TAG, "onCharacteristicRead ${characteristic.uuid}, $status")
                readValueSubject.onNext(characteristic to characteristic.value)
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int
        ) {
            if (gatt != connectGatt) return
            Log.v(TAG, "onCharacteristicWrite ${characteristic?.uuid}, $status")
            // Only successful writes are emitted, so a failed write never confirms writeValue.
            if (status == GATT_SUCCESS) writeValueSubject.onNext(characteristic!! to characteristic.value)
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int
        ) {
            if (gatt != connectGatt) return
            Log.v(
                TAG,
                "onDescriptorWrite ${descriptor?.uuid}, ${descriptor?.characteristic?.uuid}, $status"
            )
            // The characteristic that owns the descriptor is emitted so setNotifiable can match it
            // by characteristic and service UUID.
            if (status == GATT_SUCCESS) {
                characteristicConfigSubject.onNext(descriptor?.characteristic!!)
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?
        ) {
            if (gatt != connectGatt) return
            Log.v(TAG, "onCharacteristicChanged ${characteristic?.uuid}, ${characteristic?.value?.contentToString()}")
            valueChangeSubject.onNext(characteristic!! to characteristic.value)
        }
    }

    /**
     * A hot stream that never completes, so a subscriber sees only notifications that arrive after
     * it subscribes.
     */
    protected fun receiveResponse(
        characteristic: UUID, @Suppress("SameParameterValue") messageHead: String
    ): Observable<ByteArray> = valueChangeSubject
        .filter { it.first.uuid == characteristic }
        .map { it.second }
        .doOnNext { Log.d(TAG, "on${messageHead}Receive: ${it.contentToString()}") }

    /**
     * An unconfirmed write, so completion means the write was handed to Android, not that the
     * device acknowledged it.
     */
    protected fun writeCommandRequest(bytes: ByteArray): Completable = writeValue(
        SERV__COMMAND, CHAR__COMMAND_REQUEST, bytes
    ).doOnComplete { Log.d(TAG, "onRequestSend: ${bytes.contentToString()}") }

    /**
     * andThen subscribes to the responses only after the write Completable completes, and a
     * notification emitted before that is not replayed. The first response accepted by
     * command.intercept goes to command.handle, whose empty Maybe means no result. If nothing is
     * accepted within timeout_ms, the Maybe fails with a timeout error. For example, two unrelated
     * notifications arriving before the battery reply are both skipped by intercept.
     */
    protected fun <Response> executeCommand(
        command: NotepadCommand<Response>, timeout_ms: Long = COMMAND_TIMEOUT_MS
    ): Maybe<Response> = writeCommandRequest(command.request)
        .andThen(receiveResponse(CHAR__COMMAND_RESPONSE.first, "Response"))
        .filter(command.intercept)
        .firstOrError()
        .timeout(timeout_ms, TimeUnit.MILLISECONDS)
        .flatMapMaybe(command.handle)

    /**
     * Created on first access, and only from then on are file input notifications forwarded into
     * it, so earlier ones are lost; subscribeWith makes the subject itself the subscriber of the
     * filtered stream.
     */
    protected val fileInputSubject: Subject<ByteArray> by lazy {
        PublishSubject.create<ByteArray>().apply {
            subscribe { Log.d(TAG, "onFileInput: ${it.contentToString()}") }
            valueChangeSubject.filter { CHAR__FILE_INPUTs.map { input -> input.first }.contains(it.first.uuid) }
                .map { it.second }.subscribeWith(this)
        }
    }

    companion object {
        /**
         * Returns false when the scan result or its manufacturer data is missing; or does not
         * short-circuit, so all three prefixes are tested.
         */
        fun support(result: ScanResult?): Boolean {
            val manufacturerData = result?.manufacturerData ?: return false
            return manufacturerData.run {
                startWith(PENDO_A5_PREFIX) or startWith(WACOM_CLR_PREFIX) or startWith(SOLRITEC_PREFIX)
            }
        }

        /**
         * Prefixes are tested in the listed order and the first match picks the subclass; data
         * that matches none throws IllegalArgumentException.
         */
        fun create(context: Context, result: NotepadScanResult): NotepadClient {
            val manufacturerData = result.data
            return when {
                manufacturerData.startWith(PENDO_A5_PREFIX) -> PendoClient(
                    context,
                    result
                )

                manufacturerData.startWith(WACOM_CLR_PREFIX) -> WacomClient(
                    context,
                    result
                )

                manufacturerData.startWith(SOLRITEC_PREFIX) -> SolritecClient(
                    context,
                    result
                )

                else -> throw IllegalArgumentException("Unsupported BLE device")
            }
        }
    }

    protected abstract fun batteryInfoCommand(): NotepadCommand<BatteryInfo>

    protected abstract fun parseRealtime(bytes: ByteArray): Array<NotePenPointer>?

    @Suppress("RedundantVisibilityModifier")
    protected abstract val SERV__FILESYNC: UUID
    protected abstract val CHAR__FILE_OUTPUT: UUID
    /**
     * Each pair is a characteristic UUID and the value written to its client configuration
     * descriptor when notifications are enabled.
     */
    protected abstract val CHAR__FILE_INPUTs: Array<Pair<UUID, ByteArray>>

    protected abstract val SERV__REALTIME: UUID
    protected abstract val CHAR__REALTIME_INPUTs: Array<Pair<UUID, ByteArray>>

    protected abstract val SERV__COMMAND: UUID
    protected abstract val CHAR__COMMAND_RESPONSE: Pair<UUID, ByteArray>
    protected abstract val CHAR__COMMAND_REQUEST: UUID

    enum class AccessResult {
        /**
         * ✘
         */
        UNAUTHORIZED,

        /**
         * ✓
         */
        CONFIRMED,

        /**
         * ?
         */
        UNCONFIRMED,

        /**
         * ↑
         */
        AUTHORIZED
    }

    /**
     * onPointerEvent receives the pointers parsed from each realtime notification, and
     * onConnectionStateChange receives every assignment to connectionState.
     */
    interface Callback {
        fun onPointerEvent(vararg pointer: NotePenPointer)
        fun onModeChange(mode: NotepadMode)
        fun onConnectionStateChange(state: NotepadState)
    }
}

/**
 * Standard Bluetooth SIG Battery Service and Battery Level characteristic UUIDs.
 */
val SERV__BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
val CHAR__BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

/**
 * support compares these against manufacturerData, which begins with the two company id bytes, so
 * each prefix covers the id as well.
 */
val PENDO_A5_PREFIX = byteArrayOf(0x50, 0x44, 0x41, 0x35)
val WACOM_CLR_PREFIX = byteArrayOf(0x55, 0x47, 0x2D, 0x43, 0x4C, 0x52)
val SOLRITEC_PREFIX = byteArrayOf(0x57, 0x44, 0x4D)

/**
 * Client Characteristic Configuration descriptor, which setNotifiable writes to turn notifications
 * on or off.
 */
val DESC__CLIENT_CHAR_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * An empty prefix gives true, and once a byte differs the fold carries false to the end. Example:
 * [1,2,3] with prefix [1,2] is true, while [1] with prefix [1,2] is false from the size check.
 */
fun ByteArray.startWith(prefix: ByteArray): Boolean {
    if (size < prefix.size) return false
    return prefix.foldIndexed(true) { index, prefixFlag, byte ->
        if (!prefixFlag) false else this[index] == byte
    }
}

/**
 * Each reader consumes bytes at the buffer's position in its current byte order; bool is true only
 * for exactly 1, so 2 gives false.
 */
val ByteBuffer.bool: Boolean
    get() = get() == 1.toByte()

/**
 * Masking undoes sign extension: byte 0xFF reads as -1 and becomes 255.
 */
val ByteBuffer.uint8: Int
    get() = get().toInt().and(0xFF)

/**
 * A short of -2 becomes 65534.
 */
val ByteBuffer.uint16: Int
    get() = short.toInt().and(0xFFFF)

/**
 * An int of -1 becomes 4294967295 as a Long.
 */
val ByteBuffer.uint32: Long
    get() = int.toLong().and(0xFFFFFFFF)

/**
 * Checksums the whole backing array, ignoring position and limit, so the buffer must be
 * array-backed and writable; the low 16 bits come back in little-endian order.
 */
val ByteBuffer.crc16: ByteArray
    get() {
        val crc = CRC16()
        crc.update(array())
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc.value.toShort()).array()
    }

/**
 * Example: a CRC of 0x12345678 yields the bytes 78 56 34 12.
 */
val ByteBuffer.crc32: ByteArray
    get() {
        val crc = CRC32()
        crc.update(array())
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc.value.toInt()).array()
    }

// Maps each item to a Single one after another and emits the results in order
fun <T, R : Any> Observable<T>.concatMapSingle(mapper: (T) -> Single<R>): Observable<R> =
    Observable.create { emitter ->
        concatMapCompletable { mapper(it).doOnSuccess { emitter.onNext(it) }.toCompletable() }
            .subscribe({ emitter.onComplete() }, { emitter.onError(it) })
    }

// First manufacturer id (little endian) followed by its data
val ScanResult.manufacturerData: ByteArray?
    get() = scanRecord.manufacturerSpecificData?.run {
        // An empty table gives null. keyAt(0) is the smallest id because SparseArray keeps its
        // keys sorted, so id 0x1234 with data [9] yields [0x34, 0x12, 9].
        if (size() == 0) null
        else ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(keyAt(0).toShort()).array() + valueAt(0)
    }
