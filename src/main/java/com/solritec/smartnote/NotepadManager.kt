/*
 * Keeps one Bluetooth notepad connection for the whole app and pulls stored memos off the pad into
 * local notes. Client callbacks drive the status property, which is posted as a sticky event on
 * every change and drops the client on Disconnected. Live pen points go straight to the registered
 * Callback. Memo sync reads each part, deletes it on the pad and passes it to a single saving
 * thread. That thread stores the raw points and assembles whole memos for a background parser
 * thread, which records each memo's state in Realm. init must run before scanning or connecting.
 */
package com.solritec.smartnote

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.tencent.bugly.crashreport.CrashReport
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.event.DeviceEvent
import com.solritec.smartnote.event.DeviceStateEvent
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.iink.IInkParser
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperState
import com.solritec.smartnote.util.EventBusUtils
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.realm.Realm
import io.solritec.notepad.AwaitConfirm
import io.solritec.notepad.Connected
import io.solritec.notepad.Disconnected
import io.solritec.notepad.MemoInfo
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadClient
import io.solritec.notepad.NotepadMode
import io.solritec.notepad.NotepadScanCallback
import io.solritec.notepad.NotepadScanResult
import io.solritec.notepad.NotepadState
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import org.jetbrains.anko.runOnUiThread

@SuppressLint("StaticFieldLeak")
object NotepadManager {
  /**
   * Application context, so the singleton holds no activity; set by init and read lazily by
   * bluetoothManager and connect.
   */
  private lateinit var appContext: Context

  private val bluetoothManager by lazy {
    appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
  }

  interface Callback {
    fun onPointerEvent(pointers: Array<NotePenPointer>)
  }

  var callback: Callback? = null

  /**
   * Setting status here posts a sticky Disconnected event, so subscribers start from a known
   * state.
   */
  fun init(context: Context) {
    appContext = context.applicationContext
    status = NotepadManagerStatus.Disconnected()
  }

  private var _deviceName: String? = null

  /**
   * Emits pad advertisements for as long as a subscriber holds on, since the stream never
   * completes. Scanning starts on subscribe and stops on dispose. If the adapter has no LE
   * scanner, nothing is started and nothing is emitted.
   */
  fun scanNotepad(): Observable<NotepadScanResult> =
      Observable.using(
          {
            NotepadScanCallback()
                .also {
                  Log.d(TAG, "startScan $it")
                  bluetoothManager.adapter.bluetoothLeScanner?.startScan(it)
                }
          },
          { scanCallback ->
            Observable.create<NotepadScanResult> { emitter ->
              scanCallback.callback = { result ->
                emitter.onNext(result)
              }
            }
          },
          {
            Log.d(TAG, "stopScan $it")
            bluetoothManager.adapter.bluetoothLeScanner?.stopScan(it)
          })

  /**
   * Replacing or clearing the client tears the old one down: it is disconnected, its own callback
   * is unhooked so it can no longer change status, and it is closed.
   */
  private var notepadClient: NotepadClient? by Delegates.observable(null as NotepadClient?) { _, oldClient, _ ->
    oldClient?.run {
      disconnect()
      callback = null
      close()
    }
  }

  private val clientCallback = object : NotepadClient.Callback {
    override fun onConnectionStateChange(state: NotepadState) {
      Log.d(TAG, "onConnectionStateChange $state")
      when (state) {
        is Disconnected -> status = NotepadManagerStatus.Disconnected(state.cause)
        is Connected -> {
          // Connected alone doesn't set status to Connected; after 50 ms the pad is switched to
          // realtime mode, and onModeChange completes the connection.
          Completable.timer(50, TimeUnit.MILLISECONDS)
              .subscribe {
                notepadClient!!.setMode(NotepadMode.REALTIME)
              }
        }
        is AwaitConfirm -> {
          status = NotepadManagerStatus.AwaitConfirm
        }
        else -> status = NotepadManagerStatus.Connecting
      }
    }

    override fun onModeChange(mode: NotepadMode) {
      if (mode == NotepadMode.REALTIME) {
        // Status becomes Connected only here, so every isConnected guard waits for realtime mode.
        // After another 50 ms the pad's clock is set to the phone's time in milliseconds; failures
        // are only printed.
        status = NotepadManagerStatus.Connected
        Completable.timer(50, TimeUnit.MILLISECONDS)
            .andThen(notepadClient!!.setDeviceDate(System.currentTimeMillis()))
            .subscribe({}, {
              it.printStackTrace()
            })
      }
    }

    override fun onPointerEvent(vararg pointer: NotePenPointer) {
      // Copies the vararg points into a fresh array for the listener; with no listener they are
      // dropped.
      callback?.onPointerEvent(pointer.toList().toTypedArray())
    }
  }

  /**
   * Any Disconnected value clears the client, whose own observer then disconnects and closes it,
   * and forgets the name read from the pad.
   */
  var status: NotepadManagerStatus by Delegates.observable(NotepadManagerStatus.Disconnected()) { _, _, newStatus ->
    if (newStatus is NotepadManagerStatus.Disconnected) {
      notepadClient = null
      _deviceName = null
    }
    EventBusUtils.postSticky(StatusChangeEvent(newStatus))
  }

  /**
   * Ignored unless status is Disconnected. The client's callback is set before connecting so no
   * state change is missed. The logged-in user's showid bytes, or null without a user, go to the
   * client's connect.
   */
  fun connect(scanResult: NotepadScanResult) {
    if (status !is NotepadManagerStatus.Disconnected) {
      return
    }

    notepadClient = NotepadClient.create(appContext, scanResult)
    notepadClient?.apply {
      callback = clientCallback
      connect(AccountManager.userInfo?.showid?.toByteArray())
    }
  }

  fun disconnect() {
    notepadClient?.disconnect(true)
  }

  fun isConnected(): Boolean {
    return status == NotepadManagerStatus.Connected
  }
  /**
   * The JvmName keeps this getter's JVM signature apart from the isConnected function.
   */
  val isConnected: Boolean @JvmName("isConnectedValue") get() = isConnected()

  val syncCount: Single<Int> get() = notepadClient!!.getMemoSummary().map { it.memoCount }

  /**
   * With zero memos it posts Synced(true) at once, with no Syncing progress. Any failure posts
   * Synced(false) and is sent to the crash reporter.
   */
  fun trySyncMemo(context: Context) {
    notepadClient!!.getMemoSummary()
        .flatMapCompletable {
          if (it.memoCount == 0) Completable.complete()
          else syncMemos(context, it.memoCount)
        }
        .subscribe({
          EventBusUtils.post(MemoSyncEvent(MemoSyncStatus.Synced(true)))
        }, {
          Log.d(TAG, "trySyncMemo $it")
          EventBusUtils.post(MemoSyncEvent(MemoSyncStatus.Synced(false)))
          CrashReport.postCatchedException(it)
        })
  }

  const val height = 21000
  const val width = 14800
  const val heightDpi = 2540f
  const val widthDpi = 2610f
  const val CLIENT_PRESSURE = 511
  /**
   * concatMap waits for each popMemo to finish before asking for the next memo, so memos arrive in
   * order. Progress is Syncing(done, count): for count 3 that is 0/3 on subscribe, then 1/3, 2/3
   * and 3/3. Start and stop events go out on the UI thread, and the stop event is sent whether the
   * sync completes, fails or is disposed.
   */
  private fun syncMemos(context: Context, count: Int): Completable {
    return Observable.range(0, count)
        .concatMap {
          popMemo()
              .andThen(Observable.just(it + 1 to count))
        }
        .doOnSubscribe {
          EventBusUtils.post(MemoSyncEvent(MemoSyncStatus.Syncing(0, count)))
        }.doOnNext {
          EventBusUtils.post(MemoSyncEvent(MemoSyncStatus.Syncing(it.first, it.second)))
        }.flatMapCompletable {
          Completable.complete()
        }.doOnSubscribe {
          context.runOnUiThread {
            EventBusUtils.postSticky(DeviceStateEvent.MemoSyncStart)
          }
        }.doFinally {
          context.runOnUiThread {
            EventBusUtils.postSticky(DeviceStateEvent.MemoSyncStop)
          }
        }
  }

  /**
   * Completes once the pad confirms deletion of the part just read; saving and parsing run later
   * on the saving thread, so deletion doesn't wait for them.
   */
  private fun popMemo(): Completable {
    return notepadClient!!.syncMemo()
        .flatMapCompletable { (info, pointers) ->
          // One saving thread takes the parts in the order they arrive, so a memo's parts are
          // appended in order and handed off whole.
          saveExecutor.execute {
            saveOriginalFile(info, pointers)
            // The raw file gets the points as received; then the part's last point gets p set to 0
            // before it is joined to the memo.
            val lastPointer = pointers[pointers.size - 1]
            if (lastPointer.p != 0) pointers[pointers.size - 1] = NotePenPointer(lastPointer.x, lastPointer.y, lastPointer.t, 0)

            // Reading the lazy property starts the parser thread the first time a memo part is
            // saved.
            parseThread
            // Collect the memo's parts; the last part hands the whole memo to the parser thread
            synchronized(memoLock) {
              when {
                // partIndex counts from 0: with partCount 3, parts 0 and 1 are only appended and
                // part 2 finishes the memo. The placeholder row is written before queuing so the
                // parser has a Paper to update. The buffer is then reset for the next memo.
                info.partCount == info.partIndex + 1 -> {
                  allPointers += pointers
                  createPlaceHolder(info.createdAt)
                  pointersBlockingQueue.offer(allPointers)
                  infoBlockingQueue.offer(info)
                  allPointers = arrayOf()
                  memoLock.notify()
                }
                else -> allPointers += pointers
              }
            }
          }
          notepadClient!!.deleteMemo()
        }
  }
  // Memos waiting for the parser thread
  private val pointersBlockingQueue = LinkedBlockingQueue<Array<NotePenPointer>>()
  /**
   * Filled in step with pointersBlockingQueue under memoLock, so the nth info belongs to the nth
   * point array.
   */
  private val infoBlockingQueue = LinkedBlockingQueue<MemoInfo>()
  /**
   * Parts of the memo being assembled; touched only on the saving thread, inside memoLock.
   */
  private var allPointers = emptyArray<NotePenPointer>()
  /**
   * Guards the buffer and both queues, and is the monitor the parser thread waits on.
   */
  private val memoLock = Object()
  private val saveExecutor = Executors.newSingleThreadExecutor()

  /**
   * Loops forever, one memo at a time. Under memoLock it waits for a notify if the queue is empty,
   * then takes the next points and info pair. It marks the Paper PARSING, then PARSE_SUCCESS, or
   * PARSE_FAILED if parsing throws.
   */
  class ParseNoteThread : Thread() {
    private lateinit var firstPointers: Array<NotePenPointer>
    private lateinit var firstInfo: MemoInfo

    override fun run() {
      while (true) {
        synchronized(memoLock) {
          if (pointersBlockingQueue.isEmpty()) memoLock.wait()
          firstPointers = pointersBlockingQueue.poll()
          firstInfo = infoBlockingQueue.poll()
        }
        try {
          changePaperState(firstInfo.createdAt, PaperState.PARSING)
          startParse(firstPointers, firstInfo)
          changePaperState(firstInfo.createdAt, PaperState.PARSE_SUCCESS)
        } catch (e: Exception) {
          Log.d(TAG, "parser note pointers failure")
          changePaperState(firstInfo.createdAt, PaperState.PARSE_FAILED)
        }
      }
    }
  }

  private val iInkParser by lazy {
    IInkParser()
  }

  // Starts the parser thread on first access
  private val parseThread by lazy {
    ParseNoteThread().start()
  }

  /**
   * Opens the note package file for this memo's createdAt, imports the points, exports the paper
   * under the same key and closes the package.
   */
  private fun startParse(pointers: Array<NotePenPointer>, info: MemoInfo) {
    iInkParser.openPackage(Paper.getFileBy(App.appContext, info.createdAt))
    iInkParser.importPointers(pointers)
    iInkParser.exportPaper(info.createdAt)
    iInkParser.closePackage()
  }

  /**
   * Finds the Paper by createTime and sets its state in a write transaction; if no row matches,
   * the transaction commits with no change.
   */
  private fun changePaperState(key: Long, state: Int) {
    var realm = Realm.getDefaultInstance()
    var paper = realm.where(Paper::class.java).equalTo("createTime", key).findFirst()
    realm.beginTransaction()
    paper?.state = state
    realm.commitTransaction()
    realm.close()
  }

  /**
   * Writes or replaces the Paper row keyed by the memo's createdAt, in PARSE_WAITING state; for
   * key 1000 the file name is 1000.pts.
   */
  private fun createPlaceHolder(key: Long) {
    val realm = Realm.getDefaultInstance()
    val paper = Paper()
    paper.createTime = key
    paper.modifyTime = paper.createTime
    paper.fileName = "$key.pts"
    paper.skinIndex = 0
    paper.state = PaperState.PARSE_WAITING
    realm.executeTransaction { realm.copyToRealmOrUpdate(paper) }
    realm.close()
  }

  /**
   * Appends one serialized point array per call to <createdAt>.original in the app files
   * directory, each through its own stream. A three-part memo leaves three arrays in one file.
   */
  private fun saveOriginalFile(memoInfo: MemoInfo, pointers: Array<NotePenPointer>) {
    val originalFile = File(App.appContext.filesDir, "${memoInfo.createdAt}.original")
    val fileOutputStream = FileOutputStream(originalFile, true)
    val objectOutputStream = ObjectOutputStream(fileOutputStream)
    objectOutputStream.writeObject(pointers)
    try {
      objectOutputStream.close()
      fileOutputStream.close()
    } catch (e: Exception) {
      Log.d(TAG, "original note pointer write failure")
    }
  }

  /**
   * Prefers the name read from the pad by fetchDeviceName over the advertised scan name.
   */
  val deviceName: String? get() = _deviceName ?: notepadClient?.scanResult?.name

  val deviceAddress: String? get() = notepadClient?.scanResult?.address

  val connectedDevice get() = notepadClient?.scanResult

  /**
   * Like the queries below, this returns silently unless status is Connected; results are posted
   * as events and errors are only logged.
   */
  fun getBatteryInfo() {
    if (!isConnected()) return
    notepadClient!!.getBatteryInfo().subscribe({
      EventBusUtils.post(DeviceEvent.BatteryInfoEvent(it))
      Log.i(TAG, "getBatteryInfo $it")
    }, { Log.i(TAG, "getBatteryInfo $it") })
  }

  fun getVersionInfo() {
    if (!isConnected()) return
    // A pad whose client has no version query (Pendo, Wacom) posts nothing.
    Single.defer { notepadClient!!.getVersionInfo() }.subscribe({
      EventBusUtils.post(DeviceEvent.VersionInfoEvent(it))
      Log.i(TAG, "getVersionInfo $it")
    }, { Log.i(TAG, "getVersionInfo $it") })
  }

  fun getMemoSummary() {
    if (!isConnected()) return
    notepadClient!!.getMemoSummary().subscribe({
      EventBusUtils.post(DeviceEvent.MemoSummaryEvent(it))
      Log.i(TAG, "getMemoSummary $it")
    }, { Log.i(TAG, "getMemoSummary $it") })
  }

  /**
   * On success the name is read back, so the cached name and DeviceNameEvent come from the pad.
   */
  fun changeDeviceName(name: String) {
    if (!isConnected()) return
    notepadClient!!.setDeviceName(name).subscribe({ fetchDeviceName() }, { Log.i(TAG, "changeDeviceName $it") })
  }

  /**
   * The cached name lasts until a Disconnected status clears it.
   */
  fun fetchDeviceName() {
    if (!isConnected()) return
    notepadClient!!.getDeviceName().subscribe({
      _deviceName = it
      EventBusUtils.post(DeviceEvent.DeviceNameEvent(it))
    }, { Log.i(TAG, "fetchDeviceName $it") })

  }

  const val TAG = "NotepadManager"
}
