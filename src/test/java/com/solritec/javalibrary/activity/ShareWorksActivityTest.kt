/*
 * Opens the publish screen with a SharedPaper whose .pts and thumbnail files are written into
 * filesDir, then checks the description rules and the hand-off to ShareService. A description is
 * accepted from five characters up. Text over the length limit is refused by the field itself.
 * Publishing finishes the screen and starts ShareService with a paper whose files hold the written
 * bytes. A missing thumbnail stops the publish with a toast and leaves no copy in the cache.
 */
package com.solritec.javalibrary.activity

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.smartnote.R
import com.solritec.smartnote.service.ShareService
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Publishing up to ShareService, whose upload ShareServiceTest follows. */
@RunWith(RobolectricTestRunner::class)
class ShareWorksActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Four characters are refused and five are accepted; the checks after the second click read
     * the Intent that ShareService was started with.
     */
    @Test fun publishesAWorkOfFiveCharactersOrMore() {
        val paper = SharedPaper().apply {
            ptsFileName = File(app.filesDir, "1.pts").apply { writeBytes(byteArrayOf(1, 2)) }.path
            thumbFileName = File(app.filesDir, "1.thumb").apply { writeBytes(byteArrayOf(3)) }.path
            createTime = 1; shareTime = 2
        }
        val activity = Robolectric.buildActivity(ShareWorksActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
        val text = activity.findViewById<EditText>(R.id.et_share_square)
        // The field refuses the whole text rather than cutting it, so it stays empty.
        text.setText("字".repeat(201)) // over 400
        assertEquals("", text.text.toString())
        text.setText("四个汉字")
        activity.findViewById<View>(R.id.publish_btn).performClick()
        // The screen stays open after the too-short toast, so nothing was published.
        assertEquals("描述内容简略，请至少输入5个字", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        text.setText("五个汉字呀")
        activity.findViewById<View>(R.id.publish_btn).performClick()
        assertTrue(activity.isFinishing)
        // The last started service must be the upload, and its extras carry the paper back through
        // SharedPaper.getExtras.
        val upload = shadowOf(app).allStartedServices.last()
        assertEquals(ShareService::class.java.name, upload.component!!.className)
        val shared = SharedPaper.getExtras(upload)
        assertEquals("五个汉字呀", shared.description)
        // The test compares file contents, so a path that points at a copy still passes.
        assertArrayEquals(byteArrayOf(1, 2), File(shared.ptsFileName).readBytes())
        assertArrayEquals(byteArrayOf(3), File(shared.thumbFileName).readBytes())
    }

    /**
     * Checks that the length check reads the current text: characters deleted after typing, or a
     * long text the field refused, leave too little to publish.
     */
    @Test fun aDeletedOrRejectedDescriptionDoesNotCount() {
        val paper = SharedPaper().apply { ptsFileName = File(app.filesDir, "1.pts").apply { writeBytes(byteArrayOf(1)) }.path; thumbFileName = ptsFileName }
        val activity = Robolectric.buildActivity(ShareWorksActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
        val text = activity.findViewById<EditText>(R.id.et_share_square)
        text.setText("五个汉字呀")
        text.text.delete(0, 4) // one character left
        activity.findViewById<View>(R.id.publish_btn).performClick()
        assertFalse(activity.isFinishing)
        // Clearing first makes the refused setText below start from an empty field.
        text.setText("")
        text.setText("字".repeat(201)) // over 400: refused
        activity.findViewById<View>(R.id.publish_btn).performClick()
        assertFalse(activity.isFinishing)
    }

    @Test fun aPaperWithoutItsThumbnailIsNotPublishedAndLeavesNoCopy() {
        val paper = SharedPaper().apply {
            ptsFileName = File(app.filesDir, "1.pts").apply { writeBytes(byteArrayOf(1, 2)) }.path
            // This path names a file that is never written.
            thumbFileName = File(app.filesDir, "missing.thumb").path
            shareTime = 3
        }
        val activity = Robolectric.buildActivity(ShareWorksActivity::class.java, Intent().also { SharedPaper.setExtras(it, paper) }).setup().get()
        activity.findViewById<EditText>(R.id.et_share_square).setText("五个汉字呀")
        activity.findViewById<View>(R.id.publish_btn).performClick()
        assertEquals("processPublish failed 2.", ShadowToast.getTextOfLatestToast())
        // A copy would be named after shareTime 3 in cacheDir/smartnote, so its absence shows that
        // no partial copy is left behind.
        assertFalse(File(app.cacheDir, "smartnote/3.pts").exists())
        // No start of ShareService is recorded at all.
        assertTrue(shadowOf(app).allStartedServices.none { it.component!!.className == ShareService::class.java.name })
    }
}
