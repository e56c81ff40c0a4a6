/*
 * Shows BbsFragment in a bare activity against a fake server seeded with shared and liked works,
 * and waits with waitFor on the list, since loading is asynchronous. The tests cover the count
 * header, the first order against the order after tapping new_tv, opening the topic row, load-more
 * after a failed request, and a refresh followed by load-more on both orders.
 */
package com.solritec.smartnote.fragment

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.solritec.api.ServerManager
import com.solritec.javalibrary.activity.TodayTopicActivity
import com.solritec.javalibrary.like
import com.solritec.javalibrary.refreshThenLoadMore
import com.solritec.javalibrary.share
import com.solritec.javalibrary.texts
import com.solritec.javalibrary.waitFor
import com.solritec.smartnote.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class BbsFragmentTest {
    private val server = FakeServer.start()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    private fun show(): View {
        // commitNow makes the view exist before it is looked up.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, BbsFragment(activity)).commitNow()
        ShadowLooper.idleMainLooper()
        return activity.findViewById(android.R.id.content)
    }

    @Test fun showsCountHotAndLatestAndOpensTheTopic() {
        val first = server.share("Ann", "first")
        server.share("Bob", "second")
        server.like("Bob", first)
        val root = show()
        // Looked up anew on each call rather than held.
        val list = { root.findViewById<RecyclerView>(R.id.new_rcv) }
        // Three rows: the topic and the two works.
        waitFor { list().texts().size == 3 }
        assertEquals("广场上已有 2 件作品", root.findViewById<TextView>(R.id.tv_discoery_title_tips).text)
        // first, liked once, comes before the newer second.
        assertEquals(listOf("今天的天气", "first", "second"), list().texts())

        root.findViewById<TextView>(R.id.new_tv).performClick()
        // After new_tv the newer work leads.
        waitFor { list().texts() == listOf("今天的天气", "second", "first") }

        // Row 0 is the topic.
        list().getChildAt(0).performClick()
        val topic = shadowOf(activity).nextStartedActivity
        assertEquals(TodayTopicActivity::class.java.name, topic.component!!.className)
        assertEquals(2L, topic.getLongExtra("id", 0))
        assertEquals("写下或画出今天的天气。", topic.getStringExtra("content"))
    }

    @Test fun loadMoreGoesOnAfterANetworkError() {
        repeat(21) { server.share("Ann", "work $it") }
        val list = show().findViewById<RecyclerView>(R.id.new_rcv)
        waitFor { list.adapter!!.itemCount == 22 } // the header, 20 works, the footer
        // Nothing answers at this address, so the next page request fails.
        ServerManager.baseUrl = "http://127.0.0.1:1/v2"
        // Scrolls past the end to ask for the next page.
        list.scrollBy(0, 100_000)
        waitFor { ShadowLog.getLogsForTag("notelog").any { it.msg == "getHotNewsList() onError()" } }
        ServerManager.baseUrl = server.baseUrl
        // A small scroll up and back down asks again now that the server is reachable.
        list.scrollBy(0, -100)
        list.scrollBy(0, 100_000)
        // Header, 21 works and footer make 23.
        waitFor { list.adapter!!.itemCount == 23 }
    }

    @Test fun aRefreshThenLoadMoreShowsEveryWorkOnce() {
        repeat(21) { server.share("Ann", "work $it") }
        val root = show()
        val list = { root.findViewById<RecyclerView>(R.id.new_rcv) }
        waitFor { list().adapter!!.itemCount == 22 } // the header, 20 works, the footer
        // Run once on the first order here and again at 464 after switching with new_tv, with one
        // more work on the server.
        server.refreshThenLoadMore(list, 21, "new hot")
        root.findViewById<TextView>(R.id.new_tv).performClick()
        // The work added by the first run must show before the second run starts.
        waitFor { list().texts().contains("new hot") }
        server.refreshThenLoadMore(list, 22, "new latest")
    }
}
