/*
 * Shows NoteExceptionFragment in a bare FragmentActivity against a fake server, types a log, taps
 * upload and reads the outcome from toasts and from the server's bug reports and stored objects.
 * upload shows the dialog before anything else, and because DialogFragment.show commits
 * asynchronously, the dialog and its views exist only after the idle that follows. The
 * welcome-back test drives ReloginDialog directly.
 */
package com.solritec.smartnote.dialog

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.EditText
import com.solritec.api.ServerManager
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.login
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.FakeServer

/** The diagnosis upload (from the notes list and the share sheet) and the welcome-back sheet. */
@RunWith(RobolectricTestRunner::class)
class NoteExceptionFragmentTest {
    private val server = FakeServer.start()
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * A view-less host fragment, attached at once with commitNow, so the upload listener can be
     * built on it.
     */
    private val host = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "host").commitNow() }

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    /**
     * paperKey names the paper's files, such as 42.original below.
     */
    private fun upload(paperKey: Long, log: String) {
        val dialog = NoteExceptionFragment.newInstance(paperKey)
        dialog.show(activity.supportFragmentManager, "dialog")
        dialog.setUploadBugListener(NoteErrorUploadListener(host))
        shadowOf(Looper.getMainLooper()).idle()
        dialog.dialog!!.findViewById<EditText>(R.id.et_log).setText(log)
        dialog.dialog!!.findViewById<android.view.View>(R.id.btn_upload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isAdded)
    }

    /**
     * The result may be posted from another thread, so this polls for up to 10 seconds, running
     * the main looper every 50 ms, and returns null if no toast came.
     */
    private fun awaitToast(): String? {
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun uploadZipsTheNotesFilesAndSendsTheLogToTheBugSpace() {
        server.login("Ann")
        File(activity.filesDir, "42.original").writeText("raw points")
        upload(42, "线条断了")
        assertEquals("上传成功", awaitToast())
        val report = server.bugReports.single()
        // The log arrives JSON-quoted.
        assertEquals("\"线条断了\"", report["cfg"])
        assertEquals("${AccountManager.userInfo!!.uid}", report["uid"])
        // Example: key 42 gives a name like bugs/<folder>/42_<digits>.zip.
        assertTrue(report["filename"]!!.matches(Regex("bugs/.*/42_\\d+\\.zip")))
        // The zip itself is stored under the same name the report gives.
        assertTrue(server.objects.containsKey(report["filename"]))
    }

    @Test
    fun uploadNeedsTheNotesFiles() {
        server.login("Ann")
        upload(7, "")
        // Read without polling: this case must be reported by the time upload's idle returns.
        assertEquals("没有找到数据源", ShadowToast.getTextOfLatestToast())
        assertTrue(server.bugReports.isEmpty())
    }

    @Test
    fun uploadFailureIsToldOnTheMainThread() {
        // OSS reports a failure on its own thread.
        Thread { runCatching { NoteErrorUploadListener(host).onFailure() } }.apply { start(); join() }
        // awaitToast runs the main looper, where the failure message has to be shown.
        assertEquals("上传失败", awaitToast())
    }

    @Test
    fun welcomeBackNamesTheUserAndCannotBeCancelled() {
        server.login("Ann")
        var verified = false
        val dialog = ReloginDialog(activity) { okButton.setOnClickListener { verified = true; dismiss() } }
        dialog.show()
        assertTrue(dialog.window!!.decorView.text("Ann\n欢迎回来") != null)
        // A back press must not dismiss this sheet.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.okButton.performClick()
        assertTrue(verified && !dialog.isShowing)
    }
}
