/*
 * Puts the square's adapters into a RecyclerView shown in a bare Activity and checks them through
 * the views actually bound. It checks that long presses report adapter positions. It also checks
 * that adding a header or inserting a paper keeps the rows in order.
 */
package com.solritec.javalibrary.adapter

import android.app.Activity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.javalibrary.texts
import com.solritec.javalibrary.view.recyclerview.OnItemClickListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The square's list adapters in a list on screen. */
@RunWith(RobolectricTestRunner::class)
class ShareAdaptersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun papers(vararg texts: String) = texts.map { SharedPaper().apply { description = it } }

    /**
     * Idling the main looper lets the RecyclerView lay out its rows, so getChildAt and texts() can
     * see them.
     */
    private fun show(adapter: RecyclerView.Adapter<*>) = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        this.adapter = adapter
        activity.setContentView(this)
        ShadowLooper.idleMainLooper()
    }

    @Test fun aLongPressReachesTheListener() {
        val pressed = mutableListOf<Int>()
        val listener = object : OnItemClickListener {
            override fun onItemClick(position: Int) {}
            override fun onItemLongClick(position: Int) { pressed += position }
            override fun onPraiseItemClick(position: Int) {}
        }
        // In both adapters, child 0 is a row ahead of the papers, so a long press on child 1
        // reports position 1, not 0.
        show(HotShareAdapter(papers("a"), activity).apply { setOnItemClickListener(listener) }).getChildAt(1).performLongClick()
        show(LatestTopicAdapter(papers("a", "b"), activity).apply { setOnItemClickListener(listener) }).getChildAt(1).performLongClick()
        assertEquals(listOf(1, 1), pressed)
    }

    @Test fun aHeaderViewOrAPaperInsertedUnderTheTopicKeepsEachRowInPlace() {
        val topic = LatestTopicAdapter(papers("a", "b"), activity)
        val topicList = show(topic)
        // The header is set after the list is shown, so the row changes must come from the
        // adapter's own notifications.
        topic.setHeaderView(View(activity))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("a", "b"), topicList.texts())

        val latest = LatestShareAdapter(papers("a"), activity)
        val list = show(latest)
        latest.insert(papers("c").single(), 0)
        ShadowLooper.idleMainLooper()
        // drop(1) skips the first row's text and leaves the papers in order, with c above a.
        assertEquals(listOf("c", "a"), list.texts().drop(1))
    }
}
