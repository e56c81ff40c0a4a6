/*
 * Edits one Paper record, rendering it either locally through IInkHelper into renderView or
 * through NoteService's RenderBinder when the service already holds the same paper. The paper key
 * comes from the activity intent, and the Paper itself is loaded from a Realm opened with the
 * view. Sticky EventBus events drive the hand-over: a BoundPaperChange matching the active key
 * closes the local package and binds the service. Teardown flushes and detaches the binder before
 * unbinding, then closes the helper.
 */
package com.solritec.smartnote.fragment

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.solritec.StatusChangeEvent
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.dialog.ColorSelectDialog
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.dialog.PaperSkinDialog
import com.solritec.smartnote.dialog.ThicknessSelectDialog
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.service.BoundPaperChange
import com.solritec.smartnote.service.NoteService
import com.solritec.smartnote.service.ServiceEvent
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.view.RenderView
import com.solritec.support.widget.setTitle

import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import kotlin.properties.Delegates

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.intentFor

class PaperComposeFragment : Fragment() {
    companion object {
        const val TAG = "PaperComposeFragment"
    }

    /**
     * The paper's createTime. A value of 0 marks a new paper and is replaced by the current time
     * in onActivityCreated.
     */
    internal var activePaperKey: Long = 0

    /**
     * Lazy, so activity!! is evaluated only on first use, after the fragment is attached.
     */
    internal val iInkHelper: IInkHelper by lazy { IInkHelper(activity!!) }

    // Once the service holds the paper being edited, hand rendering over to it
    internal var boundPaperKey by Delegates.observable<Long?>(null) { _, _, newValue ->
        if (null != newValue && activePaperKey == newValue) {
            // Detaching the target before closing the package stops local drawing into renderView
            // before the service takes over rendering.
            activity?.runOnUiThread {
                iInkHelper.updateTarget(null, null)
                iInkHelper.closePackage()
                tryBindService()
            }
        }
    }
    /**
     * Opened in onViewCreated and closed in onDestroyView, so it is usable only between those two
     * callbacks.
     */
    internal lateinit var realm: Realm
    /**
     * Reading paperSkinDialog here creates the lazy dialog on the first non-null paper, keeping
     * its skinIndex in step with the loaded record.
     */
    internal var paper: Paper? by Delegates.observable<Paper?>(null) { _, _, newValue ->
        if (null != newValue) {
            paperSkinDialog.skinIndex = newValue.skinIndex
        }
    }

    internal lateinit var itemThickness: View
    internal lateinit var itemThicknessIcon: View
    internal lateinit var itemColor: View
    internal lateinit var itemColorIcon: ImageView
    internal lateinit var paperView: View
    internal lateinit var renderView: RenderView
    internal lateinit var itemRealtime: View
    internal lateinit var itemRealtimeIcon: ImageView

    internal val paperSkinDialog: PaperSkinDialog by lazy { PaperSkinDialogLambda(this)() }
    internal val colorSelectDialog: ColorSelectDialog by lazy { ColorSelectDialogFactory(this)() }
    internal val thicknessSelectDialog: ThicknessSelectDialog by lazy { ThicknessSelectDialogCreator(this)() }

    /**
     * Holds (requestCode, grantResult) pairs.
     */
    private val permissionResultSubject = BehaviorSubject.create<Pair<Int, Int>>()

    var renderBinder: NoteService.RenderBinder? by RenderBinderProperty(null, null, this)
        private set
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            renderBinder = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the local RenderBinder from NoteService and throws for any other
            // binder.
            renderBinder = service as NoteService.RenderBinder
        }
    }

    /**
     * Updated from NotepadManager.isConnected() on every StatusChangeEvent.
     */
    private var realtimeEnabled by RealtimeEnabledProperty(false, false, this)

    /**
     * Stored as the activated state of itemRealtime, so it is valid only after the view is
     * created.
     */
    internal var realTimeActivated: Boolean
        get() = itemRealtime.isActivated
        set(value) {
            itemRealtime.isActivated = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI(OnCreateViewLambda(this)).view

    internal fun activateRealTime() {
        // An already active real-time mode skips the confirmation dialog.
        if (realTimeActivated) return
        ConfirmDialog(activity!!, RealTimeDialogSetup(this)).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing extra yields -1, not 0, so it does not take the new-paper branch.
        activePaperKey = activity!!.intent.getLongExtra("createTime", -1L)
        paper = realm.where(Paper::class.java).equalTo("createTime", activePaperKey).findFirst()
        // Registering before the branch below lets a sticky BoundPaperChange be delivered during
        // registration, so boundPaperKey may already be set when the branch is chosen.
        EventBusUtils.register(this)

        (activity as PaperActivity).setTitle("编辑", "")
        when {
            // New paper: a key of 0 becomes, for example, 1700000000000 from
            // System.currentTimeMillis(), and rendering goes through the service.
            0L == activePaperKey -> {
                activePaperKey = System.currentTimeMillis()
                tryBindService()
            }
            // The service holds no paper or a different one, so the package is opened and rendered
            // locally at the fixed target size.
            null == boundPaperKey || activePaperKey != boundPaperKey -> {
                iInkHelper.openPackage(paper!!.getFile(activity!!), paper!!.createTime)
                iInkHelper.updateTarget(renderView, IInkUtils.renderTargetWidth to IInkUtils.renderTargetHeight)
            }
            else -> {
                // The service already holds this paper, so the fragment only binds to it.
                tryBindService()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering first stops boundPaperKey changes from triggering a new bind while the
        // fragment tears down.
        EventBusUtils.unregister(this)
        tryUnbindService()
        iInkHelper.close()
    }

    @Subscribe(sticky = true)
    fun onServiceEvent(event: ServiceEvent) {
        // Other ServiceEvent types are ignored.
        if (event is BoundPaperChange) {
            boundPaperKey = event.paperKey
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        realm.close()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.WRITE_EXTERNAL_STORAGE.requestCode) {
            // Only the first grant result is forwarded; an interrupted request has none and counts
            // as denied. BehaviorSubject replays the latest result to late subscribers.
            permissionResultSubject.onNext(requestCode to (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED))
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    internal fun tryBindService() {
        // Binds only while no binder is held. The binder is assigned later, in onServiceConnected.
        if (renderBinder == null) {
            activity!!.bindService(intentFor<NoteService>(), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun tryUnbindService() {
        (renderBinder)?.let {
            // The flush is started but not awaited before unbinding.
            it.flushContent().subscribe()
            it.updateTarget(null, null)
            activity?.unbindService(serviceConnection)
        }
        // Cleared even when nothing was bound.
        renderBinder = null
    }

    /**
     * Starts a new thread on every call.
     */
    internal fun updateThumbBackground(skinIndex: Int) = Thread(ThumbBackgroundUpdater(this, skinIndex)).start()

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
        // The event's content is ignored, and the state is read again from NotepadManager.
        realtimeEnabled = NotepadManager.isConnected()
    }
}
