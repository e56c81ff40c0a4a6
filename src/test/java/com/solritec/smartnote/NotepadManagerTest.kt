package com.solritec.smartnote

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.EventBusUtils
import io.realm.Realm
import io.solritec.notepad.NotePenPointer
import io.solritec.notepad.NotepadScanResult
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.PenPad
import java.time.Duration

/** The pad after connecting (J5) and the import of its stored memos (J7), through NotepadManager, with the stand-in pad. */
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

    /** Runs the main looper (and its clock) until [done], 5 s at most. */
    private fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
        return done()
    }

    private fun connect(pad: PenPad) {
        NotepadManager.connect(NotepadScanResult(pad.name, pad.address, pad.model.toByteArray()))
        assertTrue(until { NotepadManager.isConnected })
    }

    @Test
    fun connectedPadIsInRealtimeMode() {
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        val points = mutableListOf<NotePenPointer>()
        NotepadManager.callback = object : NotepadManager.Callback {
            override fun onPointerEvent(pointers: Array<NotePenPointer>) { points += pointers }
        }
        connect(pad)
        pad.stroke(100, 200, 120, 210)
        assertTrue(until { points.size == 3 })
        assertEquals(NotePenPointer(120, 210, -1, 0), points.last())
    }

    class SyncEvents {
        val seen = mutableListOf<String>()
        @Subscribe fun on(event: MemoSyncEvent) {
            seen += event.status.let { if (it is MemoSyncStatus.Syncing) "${it.index}/${it.count}" else "${(it as MemoSyncStatus.Synced).success}" }
        }
    }

    @Test
    fun memosStoredOnThePadBecomePapers() {
        val keys = listOf(1_600_000_000_000, 1_600_000_060_000)
        val pad = PenPad(PenPad.PENDO).apply { keys.forEach { stroke(10, 20, 30, 40); storeMemo(it) }; placeInRange() }
        connect(pad)
        val events = SyncEvents().also { EventBusUtils.register(it) }
        NotepadManager.trySyncMemo(app)
        assertTrue(until { "true" in events.seen })
        EventBusUtils.unregister(events)
        assertEquals(listOf("0/2", "1/2", "2/2", "true"), events.seen)
        assertTrue(until { Realm.getDefaultInstance().use { r -> keys.all { r.where(Paper::class.java).equalTo("createTime", it).findFirst()?.state == 4 } } })
        val left = NotepadManager.syncCount.test()
        assertTrue(until { left.valueCount() == 1 })
        left.assertValue(0)
    }
}
