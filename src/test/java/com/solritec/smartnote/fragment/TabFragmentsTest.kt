/*
 * Opens TabActivity on a given tab by clicking that tab's view, then checks what the tab shows and
 * which screens its rows start. The notebook test seeds labels and papers in Realm, returns to the
 * tab after leaving it, opens a notebook, and checks that Realm writes made from other instances
 * reach the open list once the main looper is drained. The Me tab test posts a battery event
 * through EventBusUtils and follows the rows that start the connect and settings screens.
 */
package com.solritec.smartnote.fragment

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.LabelEditActivity
import com.solritec.smartnote.activity.NotebookViewActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.event.DeviceEvent
import com.solritec.smartnote.model.Label
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.EventBusUtils
import io.realm.Realm
import io.solritec.notepad.BatteryInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabFragmentsTest {
    /**
     * Each call builds a new TabActivity; idle() runs the tab switch posted by the click.
     */
    private fun tab(id: Int) = Robolectric.buildActivity(TabActivity::class.java).setup().get().apply {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun notebooksShowTheirPageCountsAgainAfterTheTabIsLeftAndOpenTheirPapersUpdatedLive() {
        Realm.getDefaultInstance().use { realm ->
            val work = Label.create(realm, "work")
            Label.create(realm, "home")
            // Both papers get the work label and none gets home, so the work tile should count 2.
            listOf(1L, 2L).map { Paper.create(realm, it) }.forEach { realm.executeTransaction { _ -> it.labels!!.add(work) } }
        }
        val tab = tab(R.id.tv_tab_2)
        // Leaving the tab closes the Realm its view read from; coming back must read afresh.
        tab.findViewById<View>(R.id.tv_tab_1).performClick(); idle()
        tab.findViewById<View>(R.id.tv_tab_2).performClick(); idle()
        // find returns the first match depth-first, so any RecyclerView using GridSection.Adapter
        // is passed over to reach the notebook grid.
        val grid = tab.screen.find { it is RecyclerView && it.adapter !is com.solritec.support.widget.GridSection.Adapter } as RecyclerView
        val work = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("work", work.text("work")!!.text)
        // The view with id title holds the page count: two papers carry this label.
        assertEquals("2", work.findViewById<android.widget.TextView>(R.id.title).text)
        work.performClick(); idle()
        val open = nextStarted().apply {
            assertEquals(NotebookViewActivity::class.java.name, component!!.className)
            // The notebook screen is told which label to show by its title extra.
            assertEquals("work", getStringExtra("title"))
        }
        val papers = Robolectric.buildActivity(NotebookViewActivity::class.java, open).setup().get().screen.first<RecyclerView>()
        assertEquals(2, papers.adapter!!.itemCount)
        Realm.getDefaultInstance().use { realm ->
            val label = realm.where(Label::class.java).equalTo("title", "work").findFirst()!!
            // The third paper is labelled through a separate Realm instance, so the open list can
            // only learn of it through Realm's change notifications.
            Paper.create(realm, 3L).let { realm.executeTransaction { _ -> it.labels!!.add(label) } }
        }
        // idle() delivers those notifications; both the adapter's count and the laid-out rows must
        // then be 3.
        idle()
        assertEquals(3, papers.adapter!!.itemCount)
        assertEquals(3, papers.childCount)
        // Taking the label off a paper leaves two tiles on the open page.
        val edit = Robolectric.buildActivity(LabelEditActivity::class.java, Intent().putExtra("createTime", 1L)).setup().get()
        edit.findViewById<View>(R.id.bottom_flow_layout).tap("work")
        edit.findViewById<View>(R.id.btn_complete_button).performClick()
        idle()
        assertEquals(2, papers.childCount)
    }

    @Test
    fun meTabShowsLoginAndBatteryAndOpensItsPages() {
        val tab = tab(R.id.tv_tab_4)
        assertNotNull(tab.screen.text("微信登录"))
        // A battery level of 15 should appear as the text 15% once the posted event is handled on
        // the main thread.
        EventBusUtils.post(DeviceEvent.BatteryInfoEvent(BatteryInfo(15, false)))
        idle()
        assertNotNull(tab.screen.find { it is android.widget.TextView && it.text.toString() == "15%" })
        tab.screen.tap("硬件配置")
        assertEquals(ConnectActivity::class.java.name, nextStarted().component!!.className)
        tab.screen.tap("其他设置")
        nextStarted().apply {
            assertEquals(SettingsActivity::class.java.name, component!!.className)
            // Each settings row opens the same SettingsActivity, told apart only by fragment_tag.
            assertEquals("SoftwareSettingsFragment", getStringExtra("fragment_tag"))
        }
        tab.screen.tap("关于36记")
        assertEquals("AboutSettingsFragment", nextStarted().getStringExtra("fragment_tag"))
    }
}
