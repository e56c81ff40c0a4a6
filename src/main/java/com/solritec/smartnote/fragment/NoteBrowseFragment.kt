/*
 * Shows the user's notes (Paper records from Realm) as a two-column grid split into date sections,
 * with pull-to-refresh that syncs memos from the notepad device, a multi-select mode for merging
 * and deleting, and re-parsing of pages whose parse failed. initView builds the layout, and only
 * then does onCreateView register with EventBus, so the sticky handlers find smartRefreshLayout
 * and headTitle already set. PaperAdapter reads results, resultGroups, selection and boundPaperKey
 * on every bind. A retry sets the paper to PARSING, reads its saved pointers, and a worker thread
 * stores PARSE_SUCCESS or PARSE_FAILED through changePaperState.
 */
package com.solritec.smartnote.fragment

import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.ikidou.fragmentBackHandler.FragmentBackHandler
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.databinding.ItemPaperBinding
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.dialog.NoteErrorUploadListener
import com.solritec.smartnote.dialog.NoteExceptionFragment
import com.solritec.smartnote.event.DeviceStateEvent
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.iink.IInkParser
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.model.PaperState
import com.solritec.smartnote.service.BoundPaperChange
import com.solritec.smartnote.service.ServiceEvent
import com.solritec.smartnote.util.DateUtils
import com.solritec.smartnote.util.HH_mm
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.support.onItemClick
import com.solritec.support.onItemLongClick
import com.solritec.support.databinding.BindingHolder
import com.solritec.support.widget.GridSection
import com.solritec.support.widget.setEmptyView

import io.realm.Realm
import io.realm.RealmResults
import io.solritec.notepad.NotePenPointer

import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.support.v4.UI

class NoteBrowseFragment : Fragment(), FragmentBackHandler {
    lateinit var serchContainer: LinearLayout
    lateinit var editTitle: TextView
    lateinit var editContainer: RelativeLayout
    lateinit var settingsButton: View
    lateinit var bottomView: View
    lateinit var cancelButton: View
    lateinit var deleteButton: ImageView
    lateinit var mergeButton: ImageView
    lateinit var smartRefreshLayout: SmartRefreshLayout
    /**
     * Created on first use in startMergePages and needs the fragment to be attached, because
     * activity!! throws otherwise.
     */
    internal val progressDialog by lazy { activity!!.indeterminateProgressDialog("处理中...") }


    //获取Realm实例
    internal val realm: Realm
        get() = (activity as TabActivity).realm

    /**
     * Starts false. The item click and onBackPressed read it to choose between toggling a
     * selection and opening a page.
     */
    internal var actionMode by EditModeObservable(false, this)
    /**
     * Holds the createTime key of the last tapped paper whose parse failed; failedParse sets it
     * just before parseDialog is shown.
     */
    var failedPaperKey = 0L
    /**
     * A single lazily built parser that is reused by every startParse worker thread.
     */
    val iInkParser: IInkParser by lazy {
        IInkParserFactory()
    }
    private val parseDialog by lazy {
        ParseDialogFactory(this)()
    }
    val mergeDialog by lazy {
        MergeDialogFactory(this)()
    }
    val deleteDialog by lazy {
        DeleteDialogFactory(this)()
    }


    //设置选择模式

    val selection = mutableListOf<Paper>()
    /**
     * Reassigned with selection after every change so that its delegate runs; mutating the list
     * alone would not trigger the delegate.
     */
    internal var selectData by SelectionObservable(mutableListOf<Paper>(), this)
    internal var headTitle: TextView? = null

    /**
     * Must be assigned before the adapter's section callbacks run, or reading it throws. Its keys
     * are getSectionKey values, one list of papers per day.
     */
    lateinit var resultGroups: Map<Long, List<Paper>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Sticky events are delivered during register, and their handlers touch views, so
        // registration has to follow view creation.
        return initView().apply {
            EventBusUtils.register(this@NoteBrowseFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register in onCreateView so events never reach a destroyed view.
        EventBusUtils.unregister(this)
    }

    private fun initView(): View {
        return UI(NoteBrowseFragmentInitView(this)).view
    }

    /**
     * Each selected paper maps to its file in filesDir. With an empty selection it returns before
     * the dialog shows, so nothing is left spinning.
     */
    internal fun startMergePages() {
        val array = selection.map {
            File(activity?.filesDir, it.fileName)
        }.toTypedArray()
        if (array.isEmpty()) return
        progressDialog.show()
        progressDialog.setCanceledOnTouchOutside(false)
        // The merge runs off the main thread while the progress dialog stays up.
        Thread(MergePagesTask(this, array)).start()
    }

    internal fun trySyncMemo(refreshLayout: RefreshLayout) {
        // Without a device connection the pull-to-refresh spinner is stopped at once rather than
        // left waiting for sync events.
        if (!NotepadManager.isConnected()) {
            refreshLayout.finishRefresh()
            return
        }

        // The pending sync count goes to TrySyncMemoConsumer, which decides what happens next.
        NotepadManager.syncCount.subscribe(TrySyncMemoConsumer(this))
    }

    internal fun showSyncAlert(syncCount: Int?) {
        ConfirmDialog(activity!!, SyncAlertBuilder(this, syncCount)).show()
    }

    //配置纸张
    internal fun SmartRefreshLayout.recyclerGrid() {
        // The frame holds the empty-state text and the grid; setEmptyView(it) below links them.
        frameLayout {
            textView("啊哦这里空空如也\n快用36记创作一下吧～") {
                gravity = Gravity.CENTER
                textAppearance = R.style.TextAppearance_Secondary
            }.lparams(wrapContent, wrapContent, Gravity.CENTER_HORIZONTAL) {
                topMargin = context.dip(54)
            }.also {
                recyclerView {
                    padding = context.dimen(R.dimen.primary_padding)
                    bottomPadding = 0
                    layoutParams = SmartRefreshLayout.LayoutParams(matchParent, matchParent)
                    //布局模式和列数
                    layoutManager = GridLayoutManager(context, 2).apply {
                        orientation = LinearLayoutManager.VERTICAL
                        // GridSection uses the adapter's section size and offset to lay items out
                        // per date section, and HeaderDecoration draws each section title.
                        spanSizeLookup = GridSection.SpanSizeLookup(spanCount, paperAdapter)
                    }
                    adapter = paperAdapter
                    addItemDecoration(GridSection.HeaderDecoration(paperAdapter).apply {
                        paddingStart = context.dip(20)
                        paddingTop = context.dip(20)
                        paint = Paint().apply {
                            textSize = context.sp(16).toFloat()//汉字大小
                            color = resources.getColor(R.color.text_color_dark) //汉字颜色
                        }
                    })
                    setEmptyView(it)
                    onItemLongClick(RecyclerGridItemClick(it, this@NoteBrowseFragment))
                }.onItemClick { recyclerView, view, i ->
                    val data = results[i]!!
                    if (actionMode) {
                        if (selection.contains(results[i])) {
                            selection.remove(results[i])
                        } else {
                            // The paper bound to the device can never be added to the selection,
                            // though it can still be removed.
                            if (results[i]!!.createTime != boundPaperKey) selection.add(results[i]!!)
                        }
                        selectData = selection
                        paperAdapter.notifyItemChanged(i)
                    } else {
                        // Only states other than PARSING, PARSE_WAITING and PARSE_FAILED open the
                        // paper; the other three give feedback instead.
                        when (data.state) {
                            PaperState.PARSING -> parsing() //解析中
                            PaperState.PARSE_WAITING -> waitParse() // 等待解析
                            PaperState.PARSE_FAILED -> failedParse(data.createTime) //解析失败
                            else -> enterPaper(data) //正常状态
                        }
                    }
                }
            }
        }
    }

    //解析中
    private fun parsing() {
        Toast.makeText(activity, "正在解析中...",
                Toast.LENGTH_SHORT).show()
    }

    //等待解析
    private fun waitParse() {
        Toast.makeText(activity,
                "等待解析",
                Toast.LENGTH_SHORT).show()
    }

    //解析失败
    private fun failedParse(key: Long) {
        failedPaperKey = key
        parseDialog.show()
    }

    //进入笔记详情
    private fun enterPaper(data: Paper) {
        // A record whose file is missing opens the error dialog for logged-in users, and everyone
        // else gets a login prompt.
        if (!data.getFile(activity!!).exists()) {
            if (AccountManager.isLogin()) showNoteErrorDialog(data.createTime)
            else Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show()
        } else {
            PaperActivity.viewPaper(activity!!, data.createTime)


        }
    }

    internal fun showNoteErrorDialog(paperKey: Long) {
        NoteExceptionFragment
                .newInstance(paperKey).apply {
                    show(this@NoteBrowseFragment.fragmentManager, "dialog")
                    setUploadBugListener(NoteErrorUploadListener(this@NoteBrowseFragment))
                }
    }

    //点击重新解析
    internal fun retryParse(key: Long) {
        // The state changes to PARSING before the source file is checked.
        changePaperState(key, PaperState.PARSING)
        Toast.makeText(activity,
                "正在为您重新解析...",
                Toast.LENGTH_SHORT).show()

        // The "<key>.original" file holds a serialized Array<NotePenPointer>.
        val file = File(activity!!.filesDir, "$key.original")
        if (file.exists()) {
            val fileInputStream = FileInputStream(file)
            val objectInputStream = ObjectInputStream(fileInputStream)
            val pointers = objectInputStream.readObject() as Array<NotePenPointer>
            // Forces the last pointer's p to 0. For example, a last pointer (x, y, t, 5) is
            // replaced by (x, y, t, 0), so the imported sequence ends on p = 0.
            if (pointers.last().p != 0) {
                val newPointer = NotePenPointer(pointers.last().x, pointers.last().y, pointers.last().t, 0)
                pointers[pointers.size - 1] = newPointer
            }
            // startParse only starts a thread and returns at once; state 4 and the success toast
            // come when the export finishes, state 3 when it fails.
            startParse(pointers, key)
        }
    }

    private fun startParse(pointers: Array<NotePenPointer>, key: Long) {
        // Open, import, export and close must run in this order on one thread. An exception at any
        // step jumps to PARSE_FAILED.
        Thread {
            try {
                iInkParser.openPackage(Paper.getFileBy(activity!!, key))
                iInkParser.importPointers(pointers)
                iInkParser.exportPaper(key)
                iInkParser.closePackage()
                changePaperState(key, PaperState.PARSE_SUCCESS)
                // The toast must run on the UI thread, and it is skipped if the fragment is no
                // longer attached.
                activity?.runOnUiThread {
                    Toast.makeText(activity,
                            "解析成功",
                            Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                changePaperState(key, PaperState.PARSE_FAILED)
            }
        }.start()
    }

    private fun changePaperState(key: Long, state: Int) {
        // Uses its own default instance instead of the activity's realm because this runs on
        // worker threads and Realm instances are thread-confined. findFirst()!! throws when no
        // paper has that createTime.
        val realm = Realm.getDefaultInstance()
        val paper = realm.where(Paper::class.java).equalTo("createTime", key).findFirst()!!
        realm.beginTransaction()
        paper.state=state
        realm.commitTransaction()
        realm.close()
    }


    //创建适配器
    val paperAdapter = PaperAdapter()

    inner class PaperAdapter : RecyclerView.Adapter<BindingHolder<ItemPaperBinding>>(), GridSection.Adapter {
        // The count comes straight from the live results, so it follows database changes once the
        // adapter is notified.
        override fun getItemCount() = results.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder<ItemPaperBinding> {
            return BindingHolder.create(R.layout.item_paper, parent)
        }

        override fun onBindViewHolder(holder: BindingHolder<ItemPaperBinding>, position: Int) {
            val data = results[position]!!
            // Both flags mark the paper currently bound to the device; when boundPaperKey is null,
            // neither matches.
            holder.binding.root.isActivated = boundPaperKey == data.createTime
            holder.binding.isRealTime = boundPaperKey != null && data.createTime == boundPaperKey
            holder.binding.createAt.text = HH_mm.format(data.createTime)
            holder.binding.modifiedAt.text = HH_mm.format(data.modifyTime)
            // The selection marker shows only for papers in selection, which is why each toggle
            // calls notifyItemChanged.
            holder.binding.viewSelected.visibility = if (!selection.contains(data)) View.GONE else View.VISIBLE
            Glide.with(holder.binding.thumbnail).load(data.thumbPath).apply(RequestOptions()
                    .placeholder(R.drawable.img_loading)
                    .error(R.drawable.img_load_error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            ).into(holder.binding.thumbnail)
            // skinIndex indexes PaperSkin.values(), so it must lie within that range.
            holder.binding.thumbnail.setBackgroundResource(PaperSkin.values()[data.skinIndex].imageRes)
        }

        // Every paper in a day reports that day's group size. For example, in a group of 3 papers,
        // each position returns 3.
        override fun getSectionSize(position: Int): Int = resultGroups[getSectionKey(results[position]!!)]!!.size

        override fun getSectionOffset(position: Int): Int {
            val data = results[position]!!
            // Gives the position inside its day group. With 3 papers the offsets are 0, 1 and 2.
            // indexOf returns -1 if the paper is absent.
            return resultGroups[getSectionKey(data)]!!.indexOf(data)
        }

        override fun getSectionTitle(position: Int): String =
                DateUtils.getDescriptionInDay(results[position]!!.modifyTime)
    }

    /**
     * Both the section key and the section title come from modifyTime, so headers and groups line
     * up.
     */
    internal fun getSectionKey(item: Paper): Long = DateUtils.getByDate(item.modifyTime)


    //结果
    internal val results: RealmResults<Paper> by lazy {
        // Built on first access by ResultsProvider; the adapter and click handler index into it.
        ResultsProvider(this)()
    }

    /**
     * 事件监听：
     * 1. 离线同步状态
     */
    @Subscribe
    fun onEvent(event: MemoSyncEvent) {
        // These events can arrive off the main thread, so the view updates are posted to the UI
        // thread. headTitle!! throws if the header was never set.
        when (event.status) {
            is MemoSyncStatus.Syncing -> activity?.runOnUiThread {
                headTitle!!.text = "同步笔记中${event.status.index}/${event.status.count}"
            }
            is MemoSyncStatus.Synced -> activity?.runOnUiThread { smartRefreshLayout.finishRefresh() }
        }
    }

    /**
     * Being sticky, the latest DeviceStateEvent is delivered as soon as the fragment registers.
     */
    @Subscribe(sticky = true)
    fun onStickyEvent(stateEvent: DeviceStateEvent) { when (stateEvent) {
        DeviceStateEvent.MemoSyncStart -> {
            headTitle!!.text = "下拉导出离线笔记"
            // Avoids restarting a refresh that is already running.
            if (!smartRefreshLayout.isRefreshing)
                smartRefreshLayout.autoRefresh()

        }
        DeviceStateEvent.MemoSyncStop -> {
            smartRefreshLayout.finishRefresh()
            paperAdapter.notifyDataSetChanged()
        }
        else -> {
        }
    } }

    /**
     * Null until a BoundPaperChange arrives. The adapter compares it with each paper's createTime.
     */
    internal var boundPaperKey by CreateTimeObservable(null, this)

    @Subscribe(sticky = true)
    fun onServiceEvent(event: ServiceEvent) {
        if (event is BoundPaperChange) boundPaperKey = event.paperKey
    }

    //返回键退出选择模式
    override fun onBackPressed(): Boolean {
        // Consumes the back press only to leave action mode, clearing the selection and redrawing.
        // Otherwise it returns false so the host handles back.
        if (actionMode) {
            selection.clear()
            selectData = selection
            actionMode = false
            paperAdapter.notifyDataSetChanged()
            return true
        }
        return false
    }

}
