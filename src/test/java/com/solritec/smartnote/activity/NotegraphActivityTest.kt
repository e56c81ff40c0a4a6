/*
 * Opens NotegraphActivity with a text through showText and checks that the edited text is what
 * gets copied to the clipboard and shared to WeChat.
 */
package com.solritec.smartnote.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotegraphActivityTest {
    /** J19: the recognised text is edited, copied to the clipboard and shared to WeChat. */
    @Test
    fun editedTextIsCopiedAndShared() {
        // A plain activity serves only to call showText; the intent that call starts is then used
        // to build the screen.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        NotegraphActivity.showText(caller, "hello")
        val screen = Robolectric.buildActivity(NotegraphActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        // single fails unless the screen holds exactly one EditText.
        val edit = screen.window.decorView.allViews().filterIsInstance<EditText>().single()
        assertEquals("hello", edit.text.toString())
        edit.setText("hello world")

        (screen.textView("复制文字").parent as View).tap()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello world", clipboard.primaryClip!!.getItemAt(0).text)

        (screen.textView("发送文字").parent as View).tap()
        // The share goes to the WEIXIN platform and carries the edited text, not the text passed
        // in.
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShared.platform)
        assertEquals("hello world", ShareAction.lastShared.text)
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast())
    }
}
