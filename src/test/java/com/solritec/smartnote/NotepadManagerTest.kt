/*
 * Checks the pad once NotepadManager has connected: pen points reach its callback, and the home
 * button turns on and opens a new paper. It also checks that memos stored on the pad are imported
 * as papers when the notes list is pulled. Before each test Rx errors are only logged, Bluetooth
 * is on and NotepadManager is initialised with the application. connect goes straight through
 * NotepadManager and waits for the link, and SyncEvents records every sync event as a string so
 * the whole sequence can be compared at once.
 */
package com.solritec.smartnote

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.view.View
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.activity.tap
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.fragment.first
import com.solritec.smartnote.fragment.screen
import com.solritec.smartnote.fragment.tap
import com.solritec.smartnote.fragment.text
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.EventBusUtils
import io.realm.Realm
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadScanResult
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.PenPad

/** The pad after connecting (J5) and the import of its stored memos (J7) from the notes list, with the stand-in pad. */
@RunWith(RobolectricTestRunner::class)
class NotepadManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun bluetoothOn() {
        // A pad reply left over from an earlier test times out on an Rx thread after its looper is gone; the app
        // would crash there (Bugly ends the test JVM): here it is only logged.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        NotepadManager.init(app) // until App does it
    }

    private fun connect(pad: PenPad) {
        NotepadManager.connect(NotepadScanResult(pad.name, pad.address, pad.model.toByteArray()))
        assertTrue(until { NotepadManager.isConnected })
    }

    @Test
    fun connectedPadIsInRealtimeModeAndTheHomeButtonOpensANewPaper() {
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        val points = mutableListOf<NotePenPointer>()
        // The callback collects every pointer the pad sends in real time.
        NotepadManager.callback = object : NotepadManager.Callback {
            override fun onPointerEvent(pointers: Array<NotePenPointer>) { points += pointers }
        }
        val home = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        connect(pad)
        val fab = home.findViewById<View>(R.id.fab)
        val primary = app.getColor(R.color.colorPrimary)
        assertTrue(until { fab.isEnabled && fab.backgroundTintList?.defaultColor == primary }) // as Connected sets it
        fab.tap()
        assertEquals(PaperActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // This stroke is expected to arrive as three pointers, the last at its end point (120,
        // 210).
        pad.stroke(100, 200, 120, 210)
        assertTrue(until { points.size == 3 })
        assertEquals(NotePenPointer(120, 210, -1, 0), points.last())
    }

    class SyncEvents {
        val seen = mutableListOf<String>()
        @Subscribe fun on(event: MemoSyncEvent) {
            // A Syncing event is recorded as "index/count", so the second of two memos gives
            // "1/2". Any other status is cast to Synced and recorded as its success flag, so a
            // status of another type would throw here.
            seen += event.status.let { if (it is MemoSyncStatus.Syncing) "${it.index}/${it.count}" else "${(it as MemoSyncStatus.Synced).success}" }
        }
    }

    @Test
    fun memosStoredOnThePadBecomePapersFromTheNotesListsPull() {
        // Two memo keys 60 000 apart; each is later looked up as a paper's createTime.
        val keys = listOf(1_600_000_000_000, 1_600_000_060_000)
        // Each memo gets one stroke before it is stored, and the pad comes in range with both
        // memos on it.
        val pad = PenPad(PenPad.PENDO).apply { keys.forEach { stroke(10, 20, 30, 40); storeMemo(it) }; placeInRange() }
        connect(pad)
        val notes = Robolectric.buildActivity(TabActivity::class.java).setup().get()
        val list = notes.screen.first<SmartRefreshLayout>()
        // Registered before the pull, so no sync event is missed.
        val events = SyncEvents().also { EventBusUtils.register(it) }
        // The pull makes the list ask for the pad's memos, which brings up the confirm dialog.
        list.autoRefresh()
        assertTrue(until { ShadowDialog.getLatestDialog() is ConfirmDialog })
        val alert = ShadowDialog.getLatestDialog().window!!.decorView
        assertNotNull(alert.text("设备中储存了2页笔记"))
        alert.tap("开始同步")
        // Each key must end up as a Paper with state 4; each poll reads it from a Realm instance
        // that use then closes.
        assertTrue(until { Realm.getDefaultInstance().use { r -> keys.all { r.where(Paper::class.java).equalTo("createTime", it).findFirst()?.state == 4 } } })
        assertTrue(until { !list.isRefreshing })
        EventBusUtils.unregister(events)
        // One Syncing event comes before each memo and one after the last, then a single Synced
        // event with success true.
        assertEquals(listOf("0/2", "1/2", "2/2", "true"), events.seen)
        assertNotNull(list.text("同步笔记中2/2"))
        // test() subscribes to syncCount; a single value of 0 means no memos are left to sync.
        val left = NotepadManager.syncCount.test()
        assertTrue(until { left.valueCount() == 1 })
        left.assertValue(0)
    }
}
