/*
 * Connects a simulated pen pad through NotepadManager, runs NoteService under Robolectric and
 * checks what strokes from the pad leave in Realm. saved lists every Paper with its ink file and
 * thumbnail path, opening and closing the default Realm on each call. The first test goes through
 * the compose screen; the second talks to the service's binder and checks that ending the service
 * writes out strokes the saved file lacked and clears NotepadManager.callback.
 */
package com.solritec.smartnote.fragment

import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import com.myscript.iink.MimeType
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.service.NoteService
import com.solritec.smartnote.util.PtsEditorUtils
import com.solritec.smartnote.until
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.solritec.notepad.NotepadScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.device.PenPad
import java.io.File

/** J6: strokes written on the connected pad are drawn in the compose screen and saved as a paper. */
@RunWith(RobolectricTestRunner::class)
class LiveWritingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun saved() = Realm.getDefaultInstance().use { r -> r.where(Paper::class.java).findAll().map { p: Paper -> p.getFile(app) to p.thumbPath } }

    private fun connectedPad(): PenPad {
        // Errors reaching the global Rx handler are printed instead of being thrown by the default
        // handler.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The pad has to be in range for the connect below to reach it.
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        NotepadManager.connect(NotepadScanResult(pad.name, pad.address, pad.model.toByteArray()))
        assertTrue(until { NotepadManager.isConnected })
        return pad
    }

    @Test
    fun strokesFromThePadAreSavedAsAPaper() {
        val pad = connectedPad()
        val service = Robolectric.setupService(NoteService::class.java)
        // Binding to NoteService from the activity then yields this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NoteService::class.java), service.onBind(null))

        PaperActivity.editPaper(app, 0L)
        val compose = Robolectric.buildActivity(PaperActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The stroke is sent only after the compose fragment has resumed.
        assertTrue(until { compose.get().supportFragmentManager.findFragmentByTag(PaperComposeFragment.TAG)?.isResumed == true })
        pad.stroke(100, 200, 1200, 2100)
        assertTrue(until { saved().size == 1 })
        // The screen is torn down before the saved files are read.
        compose.pause().stop().destroy()
        idle()
        val (pts, thumb) = saved().single()
        assertTrue(pts.length() > 0)
        // The thumbnail file must have been written with content.
        assertTrue(File(thumb!!).length() > 0)
        service.onDestroy()
    }

    @Test
    fun strokesWrittenBeforeTheServiceEndsAreKept() {
        val pad = connectedPad()
        val service = Robolectric.setupService(NoteService::class.java)
        val helper = (service.onBind(null) as NoteService.RenderBinder).iInkHelper
        pad.stroke(100, 200, 1200, 2100)
        assertTrue(until { saved().size == 1 })
        pad.stroke(300, 400, 1500, 2500)
        // Waits until the second stroke has reached the editor; the saved file is read while the
        // service still runs.
        assertTrue(until { PtsEditorUtils.parseScriptData(helper.export(MimeType.JIIX)).size == 2 })
        val pts = saved().single().first

        service.onDestroy()

        // After onDestroy the file holds both strokes.
        assertEquals(2, PtsEditorUtils.parseScriptData(PtsEditorUtils.getJiix(pts)).size)
        assertNull(NotepadManager.callback)
    }
}
