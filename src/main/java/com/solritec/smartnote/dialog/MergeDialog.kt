/*
 * Shows a bottom sheet that asks whether to merge the selected notes and reports the user's choice
 * through the constructor's onChange callback. The Anko layout is built once in init, which also
 * captures the count label in mergeView so notifyMergeTextView can refresh it later. Each of the
 * two buttons closes the sheet and then assigns editMode, whose observable delegate passes the
 * property and its old and new values to onChange.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.graphics.Color
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.solritec.smartnote.R
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MergeDialog(context: Context, num: Int, onChange: (KProperty<*>, Boolean, Boolean) -> Unit) : BottomSheetDialog(context) {
    /**
     * Delegates.observable runs the callback on every assignment, even an unchanged one, so Cancel
     * pressed while editMode is false still calls onChange(property, false, false).
     */
    private var editMode by Delegates.observable(false) { property, oldValue, newValue ->
        onChange.invoke(property, oldValue, newValue)
    }

    /**
     * Assigned in init, which runs inside the constructor, so it is set before any caller can
     * reach notifyMergeTextView.
     */
    private lateinit var mergeView: TextView

    fun notifyMergeTextView(num: Int) {
        // Substitutes num into the resource's format string, so num = 3 gives the resource text
        // with 3 in place of its placeholder.
        mergeView.text = String.format(context.getString(R.string.merge_selected_note), num)
    }

    init {
        // Clearing this flag leaves the screen behind the sheet undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setContentView(context.UI {
            relativeLayout {
                verticalLayout {
                    mergeView = textView {

                        text = String.format(context.getString(R.string.merge_selected_note), num)

                        textSize = 19f
                        textColor = Color.parseColor("#313638")
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(26)
                    }

                    textView(R.string.merged_can_break) {
                        textSize = 12f
                        textColor = Color.parseColor("#313638")
                    }.lparams(width = wrapContent, height = wrapContent) {
                        topMargin = dip(3)
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    leftMargin = dip(37)
                }

                linearLayout {
                    textView {
                        text = context.getString(R.string.cancel)
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#5383C3")
                        background = context.getDrawable(R.drawable.shape_rectangle_gray)
                        onClick {
                            // dismiss() runs before the assignment, so onChange fires after the
                            // sheet has begun closing.
                            dismiss()
                            editMode = false
                        }
                    }.lparams(width = dip(45), height = dip(24))

                    textView {
                        text = context.getString(R.string.merge)
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#ffffff")
                        background = context.getDrawable(R.drawable.shape_rectangle_blue)
                        onClick {
                            dismiss()
                            // Merge sets true, so onChange receives newValue true exactly when the
                            // user confirms.
                            editMode = true
                        }
                    }.lparams(width = dip(45), height = dip(24)) {
                        leftMargin = dip(20)
                    }
                }.lparams(width = wrapContent, height = wrapContent) {
                    topMargin = dip(59)
                    bottomMargin = dip(24)
                    // Pins the button row to the right edge, while the text column stays at the
                    // left with its 37dp margin.
                    alignParentRight()
                    rightMargin = dip(37)
                }
            }
        }.view)
    }
}
