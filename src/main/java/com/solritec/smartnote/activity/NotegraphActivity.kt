/*
 * Shows a passed-in text in a full-screen editable box, with a bottom bar that copies it to the
 * clipboard or shares it to WeChat. Callers start it through showText, which puts the text in the
 * intent; noteText reads it back, and onCreate fills the EditText with it. Both buttons read the
 * box's current text, so edits made on screen are what get copied or shared. Share results come
 * back through umShareListener as short toasts.
 */
package com.solritec.smartnote.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.solritec.smartnote.R
import com.solritec.smartnote.util.HH_mm
import com.solritec.smartnote.util.bottomMenuItem
import com.solritec.smartnote.util.hideKeyboard
import com.solritec.smartnote.util.yyyy_MM_dd
import java.util.Date
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.lparams
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.verticalLayout

class NotegraphActivity : AppCompatActivity() {

    companion object {
        /**
         * Puts the text under Intent.EXTRA_TEXT, the same key that noteText reads back.
         */
        fun showText(activity: Activity, text: String) =
                activity.startActivity<NotegraphActivity>(Intent.EXTRA_TEXT to text)
    }

    /**
     * This is null when the extra is absent, and setText(null) then leaves the box empty. It is
     * lazy so the intent is read only once the activity exists.
     */
    private val noteText: String? by lazy { intent.getStringExtra(Intent.EXTRA_TEXT) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the theme provides no action bar. The date and time are taken once, at
        // creation, and never refresh.
        supportActionBar!!.apply {
            title = yyyy_MM_dd.format(Date())
            subtitle = "${HH_mm.format(Date())} | 所有笔记"
        }

        // This is lateinit so the click handlers built later in the same block can reach the
        // EditText assigned inside frameLayout.
        lateinit var noteEdit: EditText

        verticalLayout {
            backgroundColorResource = R.color.background

            frameLayout {
                backgroundResource = R.drawable.round_rect_solid_white
                noteEdit = editText {
                    padding = dip(10)
                    background = null
                    gravity = android.view.Gravity.NO_GRAVITY
                    setText(noteText)
                }
            }.lparams(matchParent, 0, 1f) { margin = dip(20) }

            linearLayout {
                bottomMenuItem(R.drawable.ic_text_copy, "复制文字").onClick {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // This copies the edited text, not the original extra.
                    cm.primaryClip = ClipData.newPlainText("content_text", noteEdit.text.toString());
                    Toast.makeText(this@NotegraphActivity, "已复制", Toast.LENGTH_SHORT).show();
                }
                bottomMenuItem(R.drawable.ic_text_wechat, "发送文字").onClick {
                    // ShareAction needs an Activity, so the clicked view's context is cast to one.
                    ShareAction(it!!.context as Activity)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .withText(noteEdit.text.toString())
                            .setCallback(umShareListener)
                            .share()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.hideKeyboard()
    }


    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts like Back.
        onBackPressed()
        return true
    }

    val umShareListener = object : UMShareListener {
        override fun onResult(platform: SHARE_MEDIA?) = Toast.makeText(this@NotegraphActivity, "分享成功", Toast.LENGTH_SHORT).show()
        override fun onCancel(platform: SHARE_MEDIA?) = Toast.makeText(this@NotegraphActivity, "分享取消", Toast.LENGTH_SHORT).show()
        override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) = Toast.makeText(this@NotegraphActivity, "分享失败", Toast.LENGTH_SHORT).show()
        // No toast is shown when a share starts.
        override fun onStart(platform: SHARE_MEDIA?) {}
    }
}
