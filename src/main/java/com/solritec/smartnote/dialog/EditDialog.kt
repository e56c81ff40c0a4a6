/*
 * Builds a bottom-sheet dialog in code with Anko: a centred vertical column of a title, a
 * fixed-size text field and a tappable action label. The three views are stored in public fields
 * so callers can fill in text and click handling. Showing the dialog focuses the field and opens
 * the keyboard, and dismissing it hides the keyboard again.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.util.hideKeyboard
import com.solritec.smartnote.util.showKeyboard
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The optional init lambda has the dialog as its receiver and runs only after all views and
 * listeners exist, so it can safely use the lateinit fields.
 */
class EditDialog(context: Context, init: (EditDialog.() -> Unit)? = null) : BottomSheetDialog(context) {
    lateinit var titleView: TextView

    lateinit var editView: EditText

    lateinit var actionButton: TextView

    init {
        // The false flag keeps the built layout detached from any parent; it is attached below
        // through setContentView.
        val ankoContext = AnkoContextImpl(context, context, false)
        ankoContext.verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            topPadding = dip(29)

            titleView = textView {
                textAppearance = R.style.TextAppearance_Primary
            }.lparams(wrapContent, wrapContent)

            editView = editText {
                leftPadding = dip(6)
                rightPadding = dip(6)
                backgroundResource = R.drawable.round_rect_stroke_light
                textAppearance = R.style.TextAppearance_Instruction_Light
            }.lparams(dip(115), dip(38)) { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dip(6); bottomMargin = dip(21) }

            actionButton = textView {
                backgroundResource = R.drawable.dialog_ok_bg
                textSizeDimen = R.dimen.text_size_large
                textColorResource = R.color.text_color_light
                gravity = Gravity.CENTER
            }.lparams(dip(85), dip(30)) { gravity = Gravity.CENTER; topMargin = dip(15); bottomMargin = dip(43) }
        }
        setContentView(ankoContext.view)

        // Focus is requested before showKeyboard so the field is the focused view when the
        // keyboard opens.
        setOnShowListener {
            editView.requestFocus()
            editView.showKeyboard()
        }
        setOnDismissListener {
            editView.hideKeyboard()
        }

        // This runs last, so a caller's init can also replace the show and dismiss listeners set
        // above.
        init?.invoke(this)
    }
}
