/*
 * Shows one stored paper page, chosen by the launching intent's "createTime" extra, and renders
 * its ink through one of two paths. A local IInkHelper renders the page unless the NoteService has
 * that same page bound, in which case the service's RenderBinder draws into renderView. The Realm
 * is opened in onViewCreated and the paper is looked up in onActivityCreated, so every handler
 * that reads paper relies on that order having run. Sticky service events update boundPaperKey,
 * and when it matches the shown page the fragment drops its local helper and binds to the service.
 * Bottom and options menus offer playback, recognised text, details, deletion, switching to
 * composing, and sharing behind a storage permission.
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
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.solritec.StatusChangeEvent
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.NotegraphActivity
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.dialog.PaperDetailDialog
import com.solritec.smartnote.dialog.ShareDialog
import com.solritec.smartnote.iink.IInkHelper
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.service.BoundPaperChange
import com.solritec.smartnote.service.NoteService
import com.solritec.smartnote.service.NoteService.RenderBinder
import com.solritec.smartnote.service.ServiceEvent
import com.solritec.smartnote.service.SyncService
import com.solritec.smartnote.util.ActionUtils
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.HH_mm
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.bottomMenuItem
import com.solritec.smartnote.util.ensurePermission
import com.solritec.smartnote.util.yyyy_MM_dd
import com.solritec.smartnote.view.RenderView
import com.solritec.support.widget.setTitle

import io.reactivex.subjects.BehaviorSubject
import io.realm.Realm

import java.util.Date

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI

class PaperViewFragment : Fragment() {

    companion object {
        const val TAG = "PaperViewFragment"
    }

    private lateinit var realm: Realm
    private lateinit var paperView: View
    private lateinit var renderView: RenderView
    private lateinit var paper: Paper
    /**
     * Lazy, so the dialog is built on first show, after the activity exists. If the shown page is
     * the one bound in the service, deletion is delegated to the binder. Otherwise a remote
     * deletion is queued when the paper has a remoteId, and the Realm row is removed in a
     * transaction. The activity finishes either way.
     */
    internal val deleteDialog by lazy {
        ConfirmDialog(activity!!) {
            messageView.text = "确认删除当前页面？"
            instructionView.visibility = View.GONE
            okButton.onClick {
                dismiss()
                delete = true
                activePaperKey.let {
                    if (boundPaperKey != null && activePaperKey == boundPaperKey) {
                        renderBinder?.deletePaper()
                    } else {
                        paper.remoteId?.also { remoteId ->
                            SyncService.deletePaper(activity!!, remoteId)
                        }
                        realm.executeTransaction {
                            paper.deleteFromRealm()
                        }
                    }
                }
                activity?.finish()
            }
        }
    }

    private var delete: Boolean = false
    /**
     * Stays -1 until onActivityCreated reads the intent extra, whose own default is also -1.
     */
    private var activePaperKey: Long = -1L
    private var iInkHelper: IInkHelper? = null
    /**
     * Holds (requestCode, grantResult) pairs fed by onRequestPermissionsResult and consumed by
     * ensurePermission.
     */
    private val permissionResultSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
    /**
     * Runs on every assignment. Only when the new key equals the shown page does it detach and
     * close the local IInk package on the UI thread, so the service can take over rendering, and
     * then bind.
     */
    var boundPaperKey: Long? by Delegates.observable<Long?>(null) { _, _, new ->
        if (new != null && new == activePaperKey) {
            activity?.runOnUiThread {
                iInkHelper?.updateTarget(null, null)
                iInkHelper?.closePackage()
                tryBindService()
            }
        }
    }
        private set
    /**
     * Setting a non-null binder binds the active page in the service. Each emission then posts to
     * renderView, so its measured width and height are used as the render target size. Setting
     * null does nothing here.
     */
    var renderBinder: RenderBinder? by Delegates.observable<RenderBinder?>(null) { _: KProperty<*>, _: RenderBinder?, binder: RenderBinder? ->
        if (binder != null) {
            binder.bindPaper(activePaperKey).subscribe {
                renderView.post {
                    binder.updateTarget(renderView, renderView.run { width to height })
                }
            }
        }
    }
        private set

    /**
     * Android delivers these callbacks on the main thread. A disconnect clears renderBinder, so
     * tryBindService can bind again later.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            renderBinder = (service as RenderBinder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            renderBinder = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            frameLayout {
                // The activity's paperLayout builder is invoked on this frameLayout. renderView is
                // inflated without attaching and then added explicitly, so it becomes a child of
                // the paper layout.
                paperView = (activity as PaperActivity).paperLayout {
                    keepScreenOn = true
                    renderView = (AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                            .inflate(R.layout.render_view_layout, this, false) as RenderView
                    AnkoInternals.addView(this, renderView)
                }.invoke(this)

                (activity as PaperActivity).bottomLayout {
                    // These click handlers read paper, which exists only after onActivityCreated
                    // has loaded it.
                    bottomMenuItem(R.drawable.ic_playback, "播放")
                            .onClick {
                                ActionUtils.openRenderingPaper(this@bottomLayout.context, paper.getFile(activity!!).absolutePath)
                            }
                    bottomMenuItem(R.drawable.ic_recognize, "识别")
                            .onClick {
                                NotegraphActivity.showText(activity!!, paper.convertedText)
                            }
                    bottomMenuItem(R.drawable.ic_detail_info, "详情")
                            .onClick {
                                PaperDetailDialog(it!!.context, paper).show()
                            }
                    bottomMenuItem(R.drawable.ic_delete, "删除")
                            .onClick {
                                deleteDialog.show()
                            }
                }
            }
        }.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opened here and closed in onDestroyView. paper is read from this instance, so it is only
        // usable while the instance is open.
        realm = Realm.getDefaultInstance()
        EventBusUtils.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering first stops service events from arriving while the Realm, binder and
        // helper are being released.
        EventBusUtils.unregister(this)
        realm.close()
        tryUnbindService()
        iInkHelper?.close()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_paper, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.realtime -> {
                (activity as PaperActivity)
                        .replaceFragment(PaperComposeFragment(), "PaperComposeFragment", true)
            }
            R.id.share -> {
                // The share dialog opens only after the storage permission result comes back as
                // granted.
                ensurePermission(PermissionRequest.WRITE_EXTERNAL_STORAGE, permissionResultSubject)
                        // A denied or cancelled request ends in an error after its wait: nothing is shared.
                        .subscribe({
                            ShareDialog(this, activity!!, paper).show()
                        }, {})
            }
        }
        // Returns the superclass result even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // The first grant result (denied when an interrupted request has none) goes into the
            // BehaviorSubject, which also replays it to any later subscriber from ensurePermission.
            PermissionRequest.WRITE_EXTERNAL_STORAGE.requestCode -> permissionResultSubject.onNext(requestCode to (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED))
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The page is found by its createTime. The !! throws if no paper has that key, for example
        // when the extra is missing and the key is -1.
        activePaperKey = activity!!.intent.getLongExtra("createTime", -1)
        paper = realm.where(Paper::class.java)
                .equalTo("createTime", activePaperKey).findFirst()!!
        // skinIndex is used directly as an index into PaperSkin.values(), so it must be inside
        // that range.
        paperView.backgroundResource = PaperSkin.values()[paper.skinIndex].imageRes

        paper.createTime.let {
            val createTime = Date(it)
            (activity as PaperActivity).setTitle(yyyy_MM_dd.format(createTime), "${HH_mm.format(createTime)} | 所有笔记")
        }
        // Example: with boundPaperKey 5 and activePaperKey 5 the service path is taken. With
        // boundPaperKey null or 7, a local helper opens the paper file and renders at the fixed
        // IInkUtils target size.
        if (boundPaperKey == null || activePaperKey != boundPaperKey) {
            iInkHelper = IInkHelper(activity!!).also {
                it.openPackage(paper.getFile(activity!!), paper.createTime)
            }
            iInkHelper?.updateTarget(renderView, IInkUtils.renderTargetWidth to IInkUtils.renderTargetHeight)
        } else {
            tryBindService()
        }
    }

    internal fun tryBindService() {
        // Skips binding while a binder is already connected. BIND_AUTO_CREATE starts NoteService
        // if it is not running.
        if (renderBinder == null) {
            with(activity!!) {
                bindService(
                        intentFor<NoteService>(),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE)
            }
        }
    }

    private fun tryUnbindService() {
        // Flushes pending content with a fire-and-forget subscribe, detaches the render target,
        // then unbinds. Clearing the field afterwards lets the observer see null, which is a
        // no-op.
        renderBinder?.also {
            it.flushContent().subscribe()
            it.updateTarget(null, null)
            activity?.unbindService(serviceConnection)
        }
        renderBinder = null
    }

    /**
     * Sticky, so the latest BoundPaperChange posted before registration is still delivered. Other
     * ServiceEvent kinds are ignored.
     */
    @Suppress("UNUSED_PARAMETER", "unused")
    @Subscribe(sticky = true)
    fun onServiceEvent(event: ServiceEvent) {
        when (event) {
            is BoundPaperChange -> {
                boundPaperKey = event.paperKey
            }
        }
    }

    /**
     * Receives StatusChangeEvent but its body is empty, so these events do not change the page.
     */
    @Suppress("UNUSED_PARAMETER", "unused")
    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
    }
}
