/*
 * Keeps a background service that links the notepad's connection state to an ink editing package
 * and to a Realm-stored Paper record. Sticky StatusChangeEvents drive it. Connected stops
 * scanning, remembers the device, opens a fresh package and goes foreground. Connecting,
 * AwaitConfirm and Disconnected flush and close that package, and Disconnected also resumes
 * scanning. A process lifecycle observer scans only while the app is started, and it reconnects
 * when the last device reappears. Bound clients get the RenderBinder, which owns the IInkHelper,
 * receives the pad's points and tracks which Paper, keyed by createTime, the package belongs to.
 */
package com.solritec.smartnote.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.widget.Toast

import com.myscript.iink.Editor
import com.myscript.iink.IRenderTarget
import com.myscript.iink.MimeType
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.getScaledBitmap
import com.solritec.smartnote.util.useCompletableAction
import com.solritec.support.Preference

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.solritec.notepad.NotepadState
import io.realm.Realm

import java.io.File
import java.util.Date

import kotlin.properties.Delegates

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.runOnUiThread

import pub.devrel.easypermissions.EasyPermissions

private val TAG = "NoteService"

/**
 * 前台服务id
 */
private const val NOTIFICATION_FOREGROUND = 1

class NoteService : Service() {

    /**
     * Evaluated on the first foreground notification. On O and later it registers the channel
     * before the id is used, and on older versions it only returns the id.
     */
    private val channelId: String by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("ForegroundService", "NoteStatus", NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
        "ForegroundService"
    }

    /**
     * Initialized in onCreate before EventBus registration, because registering delivers the
     * sticky status event at once and onStatusChange uses this binder.
     */
    private lateinit var renderBinder: RenderBinder

    override fun onCreate() {
        super.onCreate()
        Log.d(NoteService::class.simpleName, "onCreate")
        renderBinder = RenderBinder()
        // Adding an observer to an already started process lifecycle replays ON_START, so a scan
        // can begin right here if the pad is disconnected.
        ProcessLifecycleOwner.get().lifecycle.addObserver(notepadObserver)
        EventBusUtils.register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(NoteService::class.simpleName, "onDestroy")
        EventBusUtils.unregister(this)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(notepadObserver)
        stopForeground(true)
        // Saves and closes the open package, and the pad's points stop going to this helper.
        renderBinder.deallocStorage()
        NotepadManager.callback = null
    }

    /** The service is starting, due to a call to startService() */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(NoteService::class.simpleName, "onStartCommand $intent, $flags, $startId")
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // again and replays the sticky status.
        return START_STICKY
    }

    /**
     * Sticky, so a service created after the pad connected still receives the current status and
     * opens storage.
     */
    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
        Log.d(NoteService::class.simpleName, "onStatusChange $event " + event.status)
        when (event.status) {
            is NotepadManagerStatus.Connected -> {
                notepadObserver.stopScan()
                // Persisted through Preference, so startScan can reconnect to this address after a
                // later disconnect or process restart.
                lastDeviceAddress = NotepadManager.deviceAddress!!
                // Opens a new package keyed by the current time. No paper is bound until the first
                // block becomes active.
                renderBinder.allocStorage()
                startForeground(NOTIFICATION_FOREGROUND, getForegroundNotification())
                runOnUiThread { Toast.makeText(this, "设备已连接", Toast.LENGTH_SHORT).show() }
            }
            is NotepadManagerStatus.Connecting -> {
                runOnUiThread { Toast.makeText(this, "设备连接中", Toast.LENGTH_SHORT).show() }
                // Saves and closes any open package before a new connection, so Connected starts
                // on a fresh one.
                renderBinder.deallocStorage()
            }
            is NotepadManagerStatus.AwaitConfirm -> {
                runOnUiThread { Toast.makeText(this, "设备等待按键确认", Toast.LENGTH_SHORT).show() }
                renderBinder.deallocStorage()
            }
            is NotepadManagerStatus.Disconnected -> {
                runOnUiThread {
                    val message = when (event.status.cause) {
                        NotepadState.Cause.Unconfirmed -> "设备确认超时"
                        NotepadState.Cause.Unauthorized -> "无法连接此设备"
                        else -> "设备已断开"
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
                stopForeground(true)
                renderBinder.deallocStorage()
                // startScan may return without scanning, for example when Bluetooth is off or
                // location permission is missing.
                notepadObserver.startScan()
            }
        }
    }

    /**
     * Tapping the notification opens TabActivity. Request code 0 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent and refreshes its extras.
     */
    private fun getForegroundNotification(): Notification {
        val pendingIntent = Intent(this, TabActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_large))
            .setContentTitle(getText(R.string.app_name))
            .setContentText(NotepadManager.deviceName + "已连接")
            .setContentIntent(pendingIntent)
            .build()
    }

    @Subscribe
    fun onEvent(event: MemoSyncEvent) {
        // Only the final Synced status produces a toast. Intermediate sync states are ignored.
        if (event.status is MemoSyncStatus.Synced) {
            runOnUiThread { Toast.makeText(this, if (event.status.success) "同步成功" else "同步失败", Toast.LENGTH_SHORT).show() }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d(NoteService::class.simpleName, "onBind $intent")
        return renderBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d(NoteService::class.simpleName, "onUnbind $intent")
        // Drops the client's render target but keeps the package open, so strokes from the pad are
        // still recorded while nothing is bound. Returning false means onRebind is not called.
        renderBinder.updateTarget(null, null)
        return false
    }

    private var notepadObserver = object : LifecycleObserver {

        // Non-null exactly while a scan subscription is active. startScan uses it to avoid
        // starting a second scan.
        private var scanDisposable: Disposable? = null

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppStart() {
            Log.d(NoteService::class.simpleName, "onAppStart")
            // The app coming to the foreground scans only when no pad is connected or connecting.
            if (NotepadManager.status is NotepadManagerStatus.Disconnected)
                startScan()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onAppStop() {
            Log.d(NoteService::class.simpleName, "onAppStop")
            stopScan()
        }

        fun startScan() {
            Log.d(NoteService::class.simpleName, "startScan")
            // Each guard makes the call a silent no-op. Nothing retries until the next app start
            // or disconnect.
            if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) return
            if (!EasyPermissions.hasPermissions(this@NoteService, PermissionRequest.ACCESS_FINE_LOCATION.permission)) return
            if (scanDisposable != null) return

            // reconnect to the last connected notepad once it is found
            scanDisposable = NotepadManager.scanNotepad()
                .distinct { it.address }
                .subscribe {
                    // distinct reports each address once per scan, so connect is requested at most
                    // once per device until the scan restarts.
                    if (it.address == lastDeviceAddress)
                        NotepadManager.connect(it)
                }
        }

        fun stopScan() {
            Log.d(NoteService::class.simpleName, "stopScan")
            scanDisposable?.dispose()
            scanDisposable = null
        }
    }

    /**
     * Binder that clients use to drive the ink package: it opens, flushes, switches and deletes
     * the Paper behind the package and forwards rendering and style calls to the helper.
     */
    inner class RenderBinder : Binder() {

        val iInkHelper = IInkHelper(this@NoteService)

        init {
            // The pad's callbacks go to this helper from the moment the service creates the
            // binder, whether or not a client is bound.
            NotepadManager.callback = iInkHelper
            iInkHelper.editorListener = object : IInkHelper.SimpleEditorListener() {
                override fun activeBlockChanged(editor: Editor?, blockId: String?) {
                    // Binds lazily. The first active block in an unbound package creates or
                    // updates the Paper for the package's createTime, so a package that never gets
                    // content never gets a record.
                    if (boundPaperKey == null) {
                        iInkHelper.packageCreateTime?.let {
                            Realm.getDefaultInstance().use { realm ->
                                flushPaper(realm, it)
                            }
                            boundPaperKey = it
                        }
                    }
                }
            }
        }

        /**
         * Every change posts a sticky BoundPaperChange. The toast appears only when going from
         * unbound to bound, so switching papers stays quiet.
         */
        var boundPaperKey: Long? by Delegates.observable<Long?>(null) { _, oldValue, newValue ->
            if (newValue != oldValue) {
                EventBusUtils.postSticky(BoundPaperChange(newValue))
                if (oldValue == null) {
                    runOnUiThread { Toast.makeText(this@NoteService, "开始记录您的创作", Toast.LENGTH_SHORT).show() }
                }
            }
        }

        /**
         * createTime is both the file key and the later paper key. With 1000, the package opens
         * Paper.getFileBy(1000) and a later bind uses key 1000. The target size is set without a
         * view.
         */
        fun allocStorage(createTime: Long = System.currentTimeMillis()) {
            iInkHelper.openPackage(Paper.getFileBy(this@NoteService, createTime), createTime)
            updateTarget(null, Pair(IInkUtils.renderTargetWidth, IInkUtils.renderTargetHeight))
        }

        /**
         * Writes a Paper record only if one is bound. An unbound package is closed without a
         * record.
         */
        fun deallocStorage() {
            Realm.getDefaultInstance().use { realm ->
                boundPaperKey?.let {
                    flushPaper(realm, it)
                    boundPaperKey = null
                }
            }
            iInkHelper.closePackage()
        }

        fun updateTarget(renderTarget: IRenderTarget?, rendTargetSize: Pair<Int, Int>?) =
            iInkHelper.updateTarget(renderTarget, rendTargetSize)

        /**
         * Rebinding the current key completes at once. Binding 2000 while 1000 is bound flushes
         * 1000, sets the key to 2000, then reopens the package on 2000's file. The key is set
         * before opening, so activeBlockChanged does not flush again.
         */
        fun bindPaper(paperKey: Long): Completable =
            if (boundPaperKey != null && paperKey == boundPaperKey) Completable.complete()
            else Realm.getDefaultInstance().useCompletableAction { realm ->
                val paper = (realm.where(Paper::class.java).equalTo("createTime", paperKey).findFirst()
                    ?: Paper.create(realm, paperKey))
                // flush current content
                boundPaperKey?.let { flushPaper(realm, it) }
                // load new paper
                boundPaperKey = paper.createTime
                // Must close first, since allocStorage opens a package without closing the current
                // one.
                iInkHelper.closePackage()
                allocStorage(paper.createTime)
            }

        /**
         * Removes the bound paper remotely when it has a remoteId, then locally, and finally opens
         * a fresh unbound package.
         */
        fun deletePaper() {
            Realm.getDefaultInstance().use { realm ->
                boundPaperKey?.let {
                    val paper = realm.where(Paper::class.java).equalTo("createTime", it).findFirst()
                    paper?.remoteId?.let { remoteId -> SyncService.deletePaper(this@NoteService, remoteId) }
                    // A missing record is skipped inside the transaction, but the key is still
                    // cleared.
                    realm.executeTransaction { paper?.deleteFromRealm() }
                    boundPaperKey = null
                }
            }
            iInkHelper.closePackage()
            allocStorage()
        }

        /**
         * Finds or creates the Paper and renders a thumbnail over its skin at paper-view size.
         * Each flush writes a new file named by the current milliseconds. If the thumbnail
         * directory cannot be made, thumbPath becomes null.
         */
        fun flushPaper(realm: Realm, paperKey: Long) {
            val paper = (realm.where(Paper::class.java).equalTo("createTime", paperKey).findFirst()
                    ?: Paper.create(realm, paperKey))

            val paperBackground = App.appContext.getScaledBitmap(PaperSkin.values()[paper.skinIndex].imageRes, IInkUtils.paperViewWidth, IInkUtils.paperViewHeight)!!

            val thumbnailFile = File(filesDir, "thumbnail").let {
                return@let if (!it.exists() && !it.mkdirs()) null
                else File(it, Date().time.toString())
            }
            thumbnailFile?.let { iInkHelper.saveThumbnail(it, paperBackground) }

            // Saves the package before the transaction, so the stored text and modifyTime match
            // the saved content.
            iInkHelper.flushPackage()
            // update thumbnail
            realm.executeTransaction {
                paper.thumbPath = thumbnailFile?.path
                paper.convertedText = iInkHelper.export(MimeType.TEXT)
                paper.modifyTime = System.currentTimeMillis()
            }
        }

        /**
         * Passes the color and size strings through to the helper unchanged.
         */
        fun setStrokeStyle(color: String, fontSize: String) = iInkHelper.setStrokeStyle(color, fontSize)

        /**
         * Completes without writing anything when no paper is bound.
         */
        fun flushContent(): Completable = Realm.getDefaultInstance().useCompletableAction { realm ->
            boundPaperKey?.let { flushPaper(realm, it) }
        }

        /**
         * Exports the current text on subscription and does not store it in the Paper.
         */
        fun recognize(): Single<String> = Single.fromCallable { iInkHelper.export(MimeType.TEXT) }
    }

    /**
     * Kept in preferences across restarts. It is written only when a pad connects.
     */
    var lastDeviceAddress: String by Preference("lastDeviceAddress", "")
        private set
}
