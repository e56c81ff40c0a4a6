/*
 * Opens the topic screen for id 2 against a FakeServer and checks its list of works. It covers two
 * tabs with different orders, the share sheet, and paging with pull-to-refresh and load-more
 * through refreshThenLoadMore. The list is read through texts(), which returns the texts of the
 * rows currently laid out, so each check polls until the wanted rows are bound.
 */
package com.solritec.javalibrary.activity

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.andview.refreshview.XRefreshView
import com.solritec.api.ServerManager
import com.solritec.javalibrary.adapter.LatestTopicAdapter
import com.solritec.javalibrary.like
import com.solritec.javalibrary.refreshThenLoadMore
import com.solritec.javalibrary.share
import com.solritec.javalibrary.texts
import com.solritec.javalibrary.waitFor
import com.solritec.smartnote.R
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class TodayTopicActivityTest {
    private val server = FakeServer.start()

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    /**
     * These are the extras the activity reads for the topic: its id, and the title shown in
     * tv_topic_title.
     */
    private val intent = Intent().putExtra("id", 2L).putExtra("content", "写下或画出今天的天气。")

    @Test fun listsTheTopicsWorksHotAndLatestAndShares() {
        val first = server.share("Ann", "first")
        server.share("Bob", "second")
        server.like("Bob", first)
        val activity = Robolectric.buildActivity(TodayTopicActivity::class.java, intent).setup().get()
        assertEquals("写下或画出今天的天气。", activity.findViewById<TextView>(R.id.tv_topic_title).text)
        // The list may not exist yet on the first polls, so the lookup is nullable and the whole
        // expression can be null.
        val list = { activity.findViewById<RecyclerView?>(R.id.new_rcv)?.texts() }
        // The first tab puts the liked "first" ahead; after new_tv, the newer "second" leads.
        waitFor { list() == listOf("first", "second") }
        activity.findViewById<View>(R.id.new_tv).performClick()
        waitFor { list() == listOf("second", "first") }

        activity.findViewById<View>(R.id.common_share_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.square_share_circle).performClick()
        // The circle entry of the share sheet hands the share to WEIXIN_CIRCLE.
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.lastShared.platform)
    }

    @Test fun aRefreshThenLoadMoreShowsEveryWorkOfTheTopicOnce() {
        // 21 works is one more than a page of 20, so load-more has a second page to fetch.
        repeat(21) { server.share("Ann", "work $it") }
        val activity = Robolectric.buildActivity(TodayTopicActivity::class.java, intent).setup().get()
        val list = { activity.findViewById<RecyclerView>(R.id.new_rcv) }
        // With no likes, the newest work, work 20, leads the first tab.
        waitFor { list().texts().firstOrNull() == "work 20" }
        server.refreshThenLoadMore(list, 21, "new hot")
        activity.findViewById<View>(R.id.new_tv).performClick()
        waitFor { list().texts().firstOrNull() == "new hot" }
        // The count is 22 now, because "new hot" was published by the previous call.
        server.refreshThenLoadMore(list, 22, "new latest")
    }

    /**
     * A refresh started while the next page is loading must not leave the list stuck: a later
     * refresh still brings in a new share.
     */
    @Test fun aPullWhileMoreLoadsLeavesTheListRefreshable() {
        server.like("Bob", server.share("Ann", "liked")) // first of the hot tab
        repeat(20) { server.share("Ann", "work $it") }
        val activity = Robolectric.buildActivity(TodayTopicActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.new_tv).performClick()
        val list = { activity.findViewById<RecyclerView>(R.id.new_rcv) }
        waitFor { list().texts().firstOrNull() == "work 19" }
        // Scrolling to the end starts loading the second page.
        list().scrollBy(0, 100_000)
        (list().parent as XRefreshView).startRefresh() // while the next page loads
        waitFor { list().adapter!!.itemCount == 22 } // 21 works, the footer
        server.share("Bob", "new")
        (list().parent as XRefreshView).startRefresh()
        // The adapter's first item is checked directly, because the new share becomes item 0 once
        // the refresh lands.
        waitFor { (list().adapter as LatestTopicAdapter).getItem(0).description == "new" }
    }
}
