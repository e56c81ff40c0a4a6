/*
 * Opens PaperActivity to view one stored paper, then for each step uses share to click the share
 * menu item, wait for the ShareDialog, switch to a tab and click the parent of the visible item
 * label. Results are read from the static ShareAction.lastShared, toasts, content-resolver
 * inserts, fragments and started activities. The fake server is started only for the note tab and
 * stopped in finally.
 */
package com.solritec.smartnote.dialog

import android.Manifest
import android.content.Intent
import android.provider.MediaStore
import android.widget.TextView
import com.solritec.api.ServerManager
import com.solritec.javalibrary.activity.ShareWorksActivity
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.fragment.find
import com.solritec.smartnote.fragment.paper
import com.solritec.smartnote.fragment.tap
import com.solritec.smartnote.login
import com.solritec.smartnote.until
import com.umeng.socialize.ShareAction
import com.umeng.socialize.media.UMEmoji
import com.umeng.socialize.media.UMImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FakeServer

/** J21: the share dialog opened from the paper view's share action, one tab after another. */
@RunWith(RobolectricTestRunner::class)
class ShareDialogTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun imageGifAndSquareShares() {
        // Granted up front for the save-image step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Static and kept between tests, so it is cleared before the first wait relies on it.
        ShareAction.lastShared = null
        // The returned key opens this paper through the createTime extra.
        val key = paper(1700000000000L)
        val view = Robolectric.buildActivity(PaperActivity::class.java,
                Intent(app, PaperActivity::class.java).setAction(Intent.ACTION_VIEW).putExtra("createTime", key)).setup().get()
        fun share(tab: String, item: String) {
            shadowOf(view).clickMenuItem(R.id.share)
            // The dialog may appear after the click returns, so this polls.
            assertTrue(until { ShadowDialog.getLatestDialog() is ShareDialog && ShadowDialog.getLatestDialog().isShowing })
            val sheet = ShadowDialog.getLatestDialog().window!!.decorView
            sheet.tap(tab)
            (sheet.find { it is TextView && it.text == item && it.isShown }!!.parent as android.view.View).performClick()
        }

        share("图片", "微信")
        assertTrue(until { ShareAction.lastShared != null })
        // A positive width means an image was rendered for the share.
        assertTrue((ShareAction.lastShared.media as UMImage).bitmap.width > 0)

        share("图片", "保存图片")
        assertTrue(until { ShadowToast.getTextOfLatestToast()?.startsWith("保存到") == true })
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(app.contentResolver).insertStatements.last().uri)

        share("动图", "微信")
        // lastShared still holds the image share, so the wait is on the media type.
        assertTrue(until { ShareAction.lastShared.media is UMEmoji })
        // A GIF file starts with these six ASCII bytes.
        assertEquals("GIF89a", (ShareAction.lastShared.media as UMEmoji).file.readBytes().copyOf(6).toString(Charsets.US_ASCII))

        val server = FakeServer.start()
        try {
            ServerManager.baseUrl = server.baseUrl
            server.login("Ann")
            share("笔记", "诊断")
            // The diagnosis entry shows NoteExceptionFragment under the tag dialog.
            assertTrue(until { view.supportFragmentManager.findFragmentByTag("dialog") is NoteExceptionFragment })
            share("笔记", "广场")
            assertTrue(until { shadowOf(app).peekNextStartedActivity() != null })
            assertEquals(ShareWorksActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        } finally {
            server.stop()
        }
    }
}
