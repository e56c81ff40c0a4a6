/*
 * Builds a bottom sheet that greets the signed-in user with their avatar and nickname, a centred
 * confirm text and a small skip text in the top-right corner. The layout is built with Anko in the
 * constructor. The optional init lambda runs after the views exist, so callers attach behaviour to
 * okButton and cancelButton there.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.loadRoundedImage
import org.jetbrains.anko.*

class ReloginDialog(context: Context, init: (ReloginDialog.() -> Unit)? = null)
  : BottomSheetDialog(context) {
  // Read once at construction; the !! throws if no user is signed in.
  val userInfo: UserInfo = AccountManager.userInfo!!

  // Assigned while the layout is built, before the init callback runs, so that callback can reach
  // both buttons.
  lateinit var okButton: TextView
  lateinit var cancelButton: TextView

  init {
    val v = context.UI {
      relativeLayout {
        verticalLayout {
          gravity = Gravity.CENTER_HORIZONTAL
          imageView {
            setBackgroundResource(R.drawable.circle_solid_primary)
            Glide.with(this).loadRoundedImage(this,
              userInfo.avatar,
              0.95f,
              R.drawable.img_avatar_default)
          }.lparams(dip(100), dip(100))
          space().lparams(matchParent, dip(23))
          textView {
            textColorResource = R.color.text_color_dark
            textSizeDimen = R.dimen.text_size_normal
            gravity = Gravity.CENTER
            text = "${userInfo.nickname}\n欢迎回来"
          }
          space().lparams(matchParent, dip(16))
          okButton = textView {
            setBackgroundResource(R.drawable.round_rect_stroke_primary)
            textColorResource = R.color.colorPrimary
            gravity = Gravity.CENTER
            text = "微信验证"
          }
        }.lparams {
          centerInParent()
          bottomMargin = dip(64)
          topMargin = dip(33)
        }

        cancelButton = textView {
          setBackgroundResource(R.drawable.round_rect_stroke_light)
          textColorResource = R.color.dim_color_dark
          textSizeDimen = R.dimen.text_size_mini
          gravity = Gravity.CENTER
          text = "跳过"
        }.lparams(dip(35), dip(19)) {
          topMargin = dip(20)
          alignParentTop()
          alignParentRight()
          rightMargin = dip(24)
        }
      }
    }
    setContentView(v.view)
    // Back presses and outside taps cannot close the sheet, so only caller-attached listeners can
    // dismiss it.
    setCancelable(false)
    // Runs last, so the caller's configuration sees the finished views.
    init?.let { it(this) }
  }
}
