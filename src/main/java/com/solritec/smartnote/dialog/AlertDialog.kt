/*
 * Builds a bottom-sheet dialog whose content is a vertical stack made in code: a large message
 * text, a smaller instruction text in the primary color, and one fixed-size button that closes the
 * dialog. The layout is built and set as content in the init block. Only then does the optional
 * init lambda run with the dialog as receiver, so callers can fill the exposed views once they
 * exist.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.widget.TextView
import com.solritec.smartnote.R
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * When init is null, the dialog shows with empty message and instruction text.
 */
class AlertDialog(context: Context, init: (AlertDialog.() -> Unit)? = null) : BottomSheetDialog(context) {
    init {
        with(AnkoContext.create(context)) {
            verticalLayout {
                topPadding = dip(29)
                bottomPadding = dip(43)
                gravity = Gravity.CENTER_HORIZONTAL
                // These assignments fill the lateinit properties below, so the views can be read
                // once construction ends.
                messageView = textView {
                    textColorResource = R.color.text_color_dark
                    textSize = 20f
                }.lparams(wrapContent, wrapContent)
                instructionView = textView {
                    textColorResource = R.color.colorPrimary
                    textSize = 12f
                }.lparams(wrapContent, wrapContent)
                linearLayout {
                    okButton = textView("\u786e\u5b9a") {
                        backgroundResource = R.drawable.dialog_ok_bg
                        textSizeDimen = R.dimen.text_size_large
                        textColorResource = R.color.text_color_light
                        gravity = Gravity.CENTER
                        // A caller that sets its own click listener on okButton replaces this
                        // dismiss.
                        onClick { dismiss() }
                    }.lparams(dip(85), dip(30))
                }.lparams(wrapContent, dip(30)) {
                    topMargin = dip(15)
                    gravity = Gravity.CENTER
                }
            }
            setContentView(view)
        }
        // This runs after setContentView, so all three views are already assigned when the
        // caller's lambda touches them.
        init?.invoke(this)
    }

    lateinit var messageView: TextView
    lateinit var instructionView: TextView
    lateinit var okButton: TextView
}
