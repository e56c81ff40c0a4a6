/*
 * Runs NotepadClient against the PenPad device model through Robolectric's Bluetooth shadows,
 * pumping the main looper, where the pad's callbacks arrive. until polls a condition for up to 3
 * s; get and done wait on a Single or Completable in the same way. connect builds a client from
 * the pad's model bytes, used as manufacturer data, and connects it with the "1001" token.
 * connected first places the pad in range and waits for Connected. The tests cover scanning,
 * realtime points, the Wacom confirm key, battery and name, stored memos, loss of range, owner
 * checks, a missing user and an unanswered disconnect.
 */
package io.solritec.notepad

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.PenPad

/** The device jobs through the project's clients, against the stand-in pad. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotepadDeviceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * aCheckedModelBoundToAnotherUserIsUnauthorized sets the pad's owner to "2002", which differs
     * from this token, and expects Unauthorized.
     */
    private val token = "1001".toByteArray()
    private val events = mutableListOf<Any>()
    private val recorder = object : NotepadClient.Callback {
        override fun onPointerEvent(vararg pointer: NotePenPointer) { events.addAll(pointer) }
        override fun onModeChange(mode: NotepadMode) { events += mode }
        override fun onConnectionStateChange(state: NotepadState) { events += state }
    }

    @Before
    fun bluetoothOn() = shadowOf(adapter).setEnabled(true)

    /** Runs the main looper, where the pad's callbacks arrive, until [done] (3 s at most). */
    private fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 3000
        // idle runs all tasks posted to the main looper, and the short sleep lets work on other
        // threads move on. done() is checked once more at the end, so success at the deadline
        // still counts.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        return done()
    }

    /**
     * values().single() throws when the Single failed or had not finished within 3 s; done fails
     * on an error or on a Completable still running.
     */
    private fun <T> Single<T>.get(): T = test().also { o -> until { o.isTerminated } }.values().single()
    private fun Completable.done() = test().also { o -> until { o.isTerminated } }.assertComplete()

    private fun connect(pad: PenPad) = NotepadClient.create(context, NotepadScanResult(pad.name, pad.address, pad.model.toByteArray()))
        .apply { callback = recorder; connect(token) }

    private fun connected(pad: PenPad) = connect(pad.apply { placeInRange() }).also {
        assertTrue(until { it.connectionState == Connected })
    }

    @Test
    fun scanFindsThePadInRange() {
        val found = mutableListOf<NotepadScanResult>()
        // NotepadScanCallback passes each result to the lambda, which collects it in found.
        val scan = NotepadScanCallback().apply { callback = { found += it } }
        adapter.bluetoothLeScanner.startScan(scan)
        val pad = PenPad(PenPad.WACOM, name = "Desk pad").apply { placeInRange() }
        assertTrue(until { found.isNotEmpty() })
        found.single().run {
            assertEquals(listOf("Desk pad", pad.address), listOf(name, address))
            assertTrue(data.contentEquals(WACOM_CLR_PREFIX))
        }
        // Taken away, a new scan no longer sees it.
        pad.takeAway()
        found.clear()
        // Restarts the scan so only fresh results arrive, and idles once to deliver any of them.
        adapter.bluetoothLeScanner.run { stopScan(scan); startScan(scan) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<NotepadScanResult>(), found)
    }

    @Test
    fun pendoConnectsAndSendsRealtimePoints() {
        val pad = PenPad(PenPad.PENDO)
        val client = connected(pad)
        assertEquals(listOf(Connecting, Connected), events)
        client.setMode(NotepadMode.REALTIME)
        assertTrue(until { NotepadMode.REALTIME in events })
        pad.stroke(100, 200, 110, 205, 120, 210)
        // Seven events: Connecting, Connected, REALTIME, then three points at pressure 256 and one
        // more at the last position with pressure 0.
        assertTrue(until { events.size == 7 })
        assertEquals(listOf(NotePenPointer(100, 200, -1, 256), NotePenPointer(110, 205, -1, 256),
            NotePenPointer(120, 210, -1, 256), NotePenPointer(120, 210, -1, 0)), events.drop(3))
    }

    @Test
    fun wacomWaitsForTheConfirmKeyUnlessCheckedModel() {
        val pad = PenPad(PenPad.WACOM).apply { placeInRange() }
        val client = connect(pad)
        // The plain Wacom model waits in AwaitConfirm until the key is pressed; the ".sa" model
        // below connects without it.
        assertTrue(until { client.connectionState == AwaitConfirm })
        pad.pressKey()
        assertTrue(until { client.connectionState == Connected })

        events.clear()
        // A second address, so this is a separate pad and not the one above.
        connected(PenPad(PenPad.WACOM + ".sa", "C0:FF:EE:00:00:02"))
        assertEquals(listOf(Connecting, Connected), events)
    }

    @Test
    fun batteryAndNameAreReadAndRenamed() {
        val pendo = connected(PenPad(PenPad.PENDO).apply { battery = 64; charging = true })
        assertEquals(BatteryInfo(64, true), pendo.getBatteryInfo().get())
        assertEquals("Notepad", pendo.getDeviceName().get())
        pendo.setDeviceName("Desk").done()
        assertEquals("Desk", pendo.getDeviceName().get())

        // Wacom names over 18 bytes go in two writes, the second ending in 0x0A.
        val wacom = connected(PenPad(PenPad.WACOM + ".sa", "C0:FF:EE:00:00:02"))
        // The name is 22 bytes, more than the 18 that fit in one write.
        wacom.setDeviceName("Notepad in the study 2").done()
        assertEquals("Notepad in the study 2", wacom.getDeviceName().get())
    }

    @Test
    fun storedMemosSyncWithTheirPointsAndAreDeleted() {
        // The same steps run for one Pendo pad and one checked Wacom pad, each at its own address.
        for ((model, address) in listOf(PenPad.PENDO to "C0:FF:EE:00:00:01", PenPad.WACOM + ".sa" to "C0:FF:EE:00:00:02")) {
            val pad = PenPad(model, address)
            pad.stroke(10, 20, 30, 40)
            pad.storeMemo(1_600_000_000_000)
            pad.stroke(50, 60)
            pad.storeMemo(1_600_000_060_000)
            val client = connected(pad)
            // Two memos are stored, and syncMemo gives the older one first. After deleteMemo, one
            // memo remains and the next sync gives the second one.
            assertEquals(2, client.getMemoSummary().get().memoCount)
            val memo = client.syncMemo().get()
            assertEquals(1_600_000_000_000, memo.memoInfo.createdAt)
            assertEquals(listOf(NotePenPointer(10, 20, -1, 256), NotePenPointer(30, 40, -1, 256), NotePenPointer(30, 40, -1, 0)),
                memo.pointers.toList())
            client.deleteMemo().done()
            assertEquals(1, client.getMemoSummary().get().memoCount)
            assertEquals(1_600_000_060_000, client.syncMemo().get().memoInfo.createdAt)
        }
    }

    @Test
    fun lostPadDisconnects() {
        val pad = PenPad(PenPad.PENDO)
        val client = connected(pad)
        pad.takeAway()
        assertTrue(until { client.connectionState is Disconnected })
        // Out of range, a new connection attempt fails.
        client.connect(token)
        assertTrue(until { client.connectionState is Disconnected })
    }

    @Test
    fun aCheckedModelBoundToAnotherUserIsUnauthorized() {
        connect(PenPad(PenPad.WACOM + ".sa").apply { owner = "2002"; placeInRange() })
        // Two events: Connecting, then Disconnected carrying the cause checked below.
        assertTrue(until { events.size == 2 })
        assertEquals(NotepadState.Cause.Unauthorized, (events[1] as? Disconnected)?.cause)
    }

    @Test
    fun aWacomPadWithNoUserLoggedInEndsDisconnected() {
        val pad = PenPad(PenPad.WACOM).apply { placeInRange() }
        // connect(null) passes no token; the test expects the client to end Disconnected.
        val client = NotepadClient.create(context, NotepadScanResult(pad.name, pad.address, pad.model.toByteArray())).apply { connect(null) }
        assertTrue(until { client.connectionState is Disconnected })
    }

    @Test
    fun aDisconnectThatIsNeverAnsweredEndsDisconnected() {
        val unhandled = mutableListOf<Throwable>()
        // Collects errors that RxJava sends to its global handler, for example ones that had no
        // subscriber left to take them. The handler is reset afterwards, and the list must stay
        // empty.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        // No pad at this address: neither the connect nor the disconnect is answered.
        val client = NotepadClient.create(context, NotepadScanResult("pad", "C0:FF:EE:00:00:09", PENDO_A5_PREFIX)).apply { connect(token) }
        client.disconnect()
        assertTrue(until { client.connectionState is Disconnected })
        RxJavaPlugins.setErrorHandler(null)
        assertEquals(listOf<Throwable>(), unhandled)
    }
}
