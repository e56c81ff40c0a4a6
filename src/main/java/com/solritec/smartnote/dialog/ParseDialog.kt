/*
 * Shows a bottom-sheet parse-failure prompt with two buttons, built from the Anko layout DSL. Each
 * button dismisses the sheet and then assigns editMode, whose observable delegate passes the
 * property and the old and new values to the caller's onChange callback.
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

class ParseDialog(context: Context,
                  onChange: (property: KProperty<*>, oldValue: Boolean, newValue: Boolean) -> Unit) :
        BottomSheetDialog(context) {

    private var messageView: TextView? = null
    /**
     * The observable delegate calls onChange after every assignment, even when the value stays the
     * same. Starting from false, tapping the blue button calls onChange(p, false, true), while
     * tapping the gray button first calls onChange(p, false, false).
     */
    private var editMode: Boolean by Delegates.observable(false) { p, old, new ->
        onChange(p, old, new)
    }

    init {
        // Clearing the dim flag leaves the screen behind the sheet at full brightness.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // context.UI builds the view tree, and .view hands its root to setContentView; messageView
        // is assigned while this runs.
        setContentView(context.UI {
            relativeLayout {
                verticalLayout {
                    messageView = textView {
                        text = "笔记文件解析失败"
                        textSize = 19f
                        textColor = Color.parseColor("#313638")
                    }.lparams { topMargin = dip(26) }
                    textView {
                        text = "是否重新解析或者上传诊断"
                        textSize = 12f
                        textColor = Color.parseColor("#313638")
                    }.lparams { topMargin = dip(3) }

                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    leftMargin = dip(37)
                }
                linearLayout {
                    // "Upload diagnostics" button: closes the dialog and reports false
                    textView {
                        text = "上传诊断"
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#5383C3")
                        background = context.getDrawable(R.drawable.shape_rectangle_gray)
                        onClick {
                            // Dismissing before the assignment means onChange runs after the sheet
                            // has started closing.
                            dismiss()
                            editMode = false
                        }
                    }.lparams(dip(65), dip(24))
                    // "Parse again" button: closes the dialog and reports true
                    textView {
                        text = "重新解析"
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#ffffff")
                        background = context.getDrawable(R.drawable.shape_rectangle_blue)
                        onClick {
                            dismiss()
                            editMode = true
                        }
                    }.lparams(dip(65), dip(24)) {
                        leftMargin = dip(20)
                    }
                }.lparams {
                    width = wrapContent
                    height = wrapContent
                    // The button row has no rule placing it below the text column, so this top
                    // margin alone keeps it under the two text lines.
                    topMargin = dip(59)
                    bottomMargin = dip(24)
                    rightMargin = dip(37)
                    // This pins the row to the right edge, and the 37dp right margin mirrors the
                    // text column's left margin.
                    alignParentRight()
                }
            }
        }.view)
    }

}
