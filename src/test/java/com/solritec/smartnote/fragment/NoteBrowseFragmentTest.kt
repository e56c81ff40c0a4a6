/*
 * Tests the notes tab of TabActivity, whose sectioned grid shows papers stored in Realm grouped by
 * day, newest first, together with its selection, merge and delete actions and the retry or
 * diagnosis of a paper whose parse failed. Papers are seeded around 10:00 today, so one minute
 * either way stays within the day and the titles read today and yesterday whenever the tests run.
 * Work ending off the main thread is awaited by polling with until or awaitToast. Two tests reach
 * further: PtsEditorUtils writing strokes out as a new paper, and setEmptyView swapping a list
 * with its hint.
 */
package com.solritec.smartnote.fragment

import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.dialog.NoteExceptionFragment
import com.solritec.smartnote.login
import com.solritec.smartnote.until
import com.solritec.support.widget.setEmptyView
import com.solritec.api.ServerManager
import stubs.server.FakeServer
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PtsEditorUtils
import com.solritec.support.widget.GridSection
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ObjectOutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NoteBrowseFragmentTest {
    /**
     * Only hour and minute are set, so seconds and milliseconds come from the current time.
     */
    private val today10 = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0) }.timeInMillis
    /**
     * 24 hours earlier, titled as yesterday in the grid.
     */
    private val yesterday = today10 - TimeUnit.DAYS.toMillis(1)

    /**
     * The idle lets the grid fill before the tab is returned.
     */
    private fun notesTab() = Robolectric.buildActivity(TabActivity::class.java).setup().get().also { idle() }

    private val TabActivity.grid get() = screen.first<RecyclerView>()

    /**
     * Fails with a null pointer if that position is not laid out.
     */
    private fun RecyclerView.item(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    private fun count() = Realm.getDefaultInstance().use { it.where(Paper::class.java).count() }

    /**
     * Polls up to 20 seconds, running the main looper every 50 ms, until the latest toast has this
     * text.
     */
    private fun awaitToast(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (ShadowToast.getTextOfLatestToast() != text && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun papersAreGroupedByDayNewestFirstAndTapsOpenOrReportTheirState() {
        // With this state a tap answers with a toast instead of opening the paper, as checked
        // below.
        paper(yesterday, state = 1)
        paper(today10)
        val newer = paper(today10 + 60_000)
        val grid = notesTab().grid
        val sections = grid.adapter as GridSection.Adapter
        // Positions 0 to 2 are the paper a minute after 10:00, the one at 10:00 and yesterday's.
        assertEquals(listOf("今天", "今天", "昨天"), (0..2).map { sections.getSectionTitle(it) })
        // The lone paper of yesterday fills its row, so each day starts a row of its own.
        assertEquals(listOf(1, 1, 2), (0..2).map { (grid.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(it) })

        // Position 2 is yesterday's paper.
        grid.item(2).performClick(); idle()
        assertEquals("正在解析中...", ShadowToast.getTextOfLatestToast())
        // Position 0 is the newest paper, opened by its createTime.
        grid.item(0).performClick(); idle()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PaperActivity::class.java.name, opened.component!!.className)
        assertEquals(newer, opened.getLongExtra("createTime", -1))
    }

    @Test
    fun selectedPagesMergeIntoANewPaper() {
        paper(today10); paper(today10 + 60_000)
        val tab = notesTab()
        // A long press starts selecting with this page; a plain tap then adds the next.
        tab.grid.item(0).performLongClick(); idle()
        tab.grid.item(1).performClick(); idle()
        assertEquals("已选择2页", (tab.screen.find { it is TextView && it.text.startsWith("已选择") } as TextView).text)
        tab.screen.findViewById<View>(R.id.merge_paper).performClick(); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tap("合并")
        awaitToast("合并成功")
        // The two pages stay and the merged paper makes three.
        assertEquals(3, count())
        // The bar holding the merge button hides once the merge ends.
        assertEquals(View.GONE, tab.screen.findViewById<View>(R.id.merge_paper).let { it.parent as View }.visibility)
    }

    @Test
    fun selectedPagesAreDeletedHereAndOnTheServer() {
        paper(today10); paper(today10 + 60_000)
        // The paper a minute after 10:00 sits first in the grid, so the long press below selects
        // the one carrying this remote id.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.where(Paper::class.java).equalTo("createTime", today10 + 60_000).findFirst()!!.remoteId = 7 } }
        val tab = notesTab()
        tab.grid.item(0).performLongClick(); idle()
        tab.screen.findViewById<View>(R.id.delete_paper).performClick(); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.text("删除")!!.performClick()
        // Runs only the next main-looper task, so the count is read before the rest of the delete
        // is processed.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // A frame drawn before the change is delivered reads the results at once, as on a phone.
        assertEquals(1, tab.grid.adapter!!.itemCount)
        idle()
        // Only the paper at 10:00 is left in Realm.
        assertEquals(1, count())
        // The grid shows the one page left, first of its day (under the header) and filling its row.
        assertEquals(1, tab.grid.childCount)
        assertEquals(0, (tab.grid.adapter as GridSection.Adapter).getSectionOffset(0))
        assertEquals(2, (tab.grid.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(0))
        // The delete is passed on as a service intent carrying the remote id set above.
        val sync = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.last()
        assertEquals("DELETE_PAPER", sync.action)
        assertEquals(7L, sync.getLongExtra("REMOTE_ID", 0))
    }

    @Test
    fun aFailedParseIsRetriedFromTheOriginalPointsOrReportedOnceLoggedIn() {
        val ctx = RuntimeEnvironment.getApplication()
        val key = today10
        failedPaperWithItsPoints(key)
        val tab = notesTab()
        val grid = tab.grid
        // Tapping the failed paper opens the parse dialog.
        grid.item(0).performClick(); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tap("上传诊断")
        // No one is logged in yet, so the diagnosis is refused.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        val server = FakeServer.start()
        try {
            ServerManager.baseUrl = server.baseUrl
            server.login("Ann")
            grid.item(0).performClick(); idle()
            ShadowDialog.getLatestDialog().window!!.decorView.tap("上传诊断")
            // Once logged in, the same choice shows NoteExceptionFragment under the tag dialog.
            assertTrue(tab.supportFragmentManager.findFragmentByTag("dialog") is NoteExceptionFragment)
        } finally {
            // The server is stopped before the retry, which is expected to succeed without it.
            server.stop()
        }

        grid.item(0).performClick(); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tap("重新解析")
        // Parsed once the export is done, not before.
        assertTrue(until { state() == 4 && ShadowToast.getTextOfLatestToast() == "解析成功" })
        // The retry leaves the paper's ink file in place.
        assertTrue(Paper.getFileBy(ctx, key).exists())
    }

    @Test
    fun aDotWrittenLastIsKeptInTheMergedPage() {
        paper(today10)
        // Builds one stroke whose X, Y, T and F lists are all xs, stamped with the given second.
        val stroke = { stamp: String, xs: String -> """{"timestamp":"2024-01-01 10:00:0$stamp.000000","X":[$xs],"Y":[$xs],"T":[$xs],"F":[$xs]}""" }
        // The first stroke has two points and the second a single point, written last.
        val strokes = PtsEditorUtils.parseScriptData("""{"words":[{"strokes":[${stroke("1", "5,6")},${stroke("2", "7")}]}]}""")

        // writeFile reports success and stores the strokes as a new paper beside the seeded one.
        assertTrue(PtsEditorUtils.writeFile(strokes))

        // The written paper is the one whose createTime is not the seeded key.
        val merged = Realm.getDefaultInstance().use { r -> r.where(Paper::class.java).findAll().single { it.createTime != today10 }.getFile(RuntimeEnvironment.getApplication()) }
        // Both strokes come back, the one-point dot included.
        assertEquals(2, PtsEditorUtils.parseScriptData(PtsEditorUtils.getJiix(merged)).size)
    }

    /**
     * Reads the state of the first paper in Realm, the only one in the tests that call it.
     */
    private fun state() = Realm.getDefaultInstance().use { it.where(Paper::class.java).findFirst()!!.state }

    /** A paper whose parse failed (state 3), with the original points kept for a retry. */
    private fun failedPaperWithItsPoints(key: Long) {
        // Creates the paper, then sets its state in a second transaction.
        Realm.getDefaultInstance().use { r -> Paper.create(r, key); r.executeTransaction { r.where(Paper::class.java).findFirst()!!.state = 3 } }
        // The points go to <key>.original in filesDir as one serialized object.
        ObjectOutputStream(File(RuntimeEnvironment.getApplication().filesDir, "$key.original").outputStream()).use { it.writeObject(strokePoints(key)) }
    }

    @Test
    fun aRetryThatFailsLeavesThePaperFailed() {
        val ctx = RuntimeEnvironment.getApplication()
        val key = today10
        failedPaperWithItsPoints(key)
        // Its ink package is empty, as a save cut short leaves it.
        Paper.getFileBy(ctx, key).writeBytes(ByteArray(0))
        // The grid holds only this paper, at position 0.
        val grid = notesTab().grid
        grid.item(0).performClick(); idle()
        ShadowDialog.getLatestDialog().window!!.decorView.tap("重新解析")
        assertTrue(until { state() == 3 })
        // The retry is announced with a toast even though it fails.
        assertEquals("正在为您重新解析...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theEmptyHintFollowsItemsInsertedAndRemoved() {
        val ctx = RuntimeEnvironment.getApplication()
        val items = mutableListOf<String>()
        // A bare adapter whose count follows items and which binds nothing.
        val list = RecyclerView(ctx).apply { adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(ctx)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        } }
        val hint = View(ctx)
        list.setEmptyView(hint)
        // With no items the hint shows from the start.
        assertEquals(View.VISIBLE, hint.visibility)
        items += "a"
        list.adapter!!.notifyItemInserted(0)
        // One inserted item shows the list and hides the hint, without any notifyDataSetChanged.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(list.visibility, hint.visibility))
        items.clear()
        list.adapter!!.notifyItemRemoved(0)
        // Removing the last item hides the list and shows the hint again.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(list.visibility, hint.visibility))
    }
}
