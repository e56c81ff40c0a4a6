/*
 * Builds a bottom-sheet confirmation dialog from an Anko layout: a large message line, a smaller
 * instruction line beneath it, and a centred row of two fixed-size buttons. The view is built and
 * set as content first. Then the optional init block runs with the dialog as receiver, so it can
 * fill in the text views and attach handlers to buttons that already exist.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.widget.TextView
import com.solritec.smartnote.R
import org.jetbrains.anko.UI
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.space
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class ConfirmDialog(context: Context, init: (ConfirmDialog.() -> Unit)? = null) : BottomSheetDialog(context) {

  /**
   * Each of these views is assigned while the layout is built in init, so none of them can be read
   * before construction finishes.
   */
  lateinit var instructionView: TextView
  lateinit var messageView: TextView

  lateinit var cancelButton: TextView
  lateinit var okButton: TextView

  init {
    setContentView(context.UI {
      verticalLayout {
        topPadding = dip(29)
        bottomPadding = dip(43)
        gravity = Gravity.CENTER_HORIZONTAL

        messageView = textView {
          textColorResource = R.color.text_color_dark
          textSize = 20f
        }.lparams {
          width = wrapContent
          height = wrapContent
        }

        instructionView = textView {
          textColorResource = R.color.colorPrimary
          textSize = 12f
        }.lparams {
          width = wrapContent
          height = wrapContent
        }

        linearLayout {
          cancelButton = textView("取消") {
            setBackgroundResource(R.drawable.dialog_cancel_bg)
            textSizeDimen = R.dimen.text_size_large
            textColorResource = R.color.text_color_dark
            gravity = Gravity.CENTER
            // By default this button only closes the sheet; a caller that wants an action sets its
            // own handler through init.
            onClick {
              dismiss()
            }
          }.lparams(dip(85), dip(30))

          // A fixed 44dp gap separates the two 85dp buttons.
          space().lparams(dip(44), matchParent)

          okButton = textView("确定") {
            setBackgroundResource(R.drawable.dialog_ok_bg)
            textSizeDimen = R.dimen.text_size_large
            textColorResource = R.color.text_color_light
            gravity = Gravity.CENTER
            onClick {
              dismiss()
            }
          }.lparams(dip(85), dip(30))
        }.lparams {
          topMargin = dip(15)
          width = wrapContent
          height = dip(30)
          gravity = Gravity.CENTER
        }
      }
    }.view)

    // This runs last so that every lateinit view already exists when the caller's block touches
    // it.
    init?.invoke(this)
  }
}
