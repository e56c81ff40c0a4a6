/*
 * Shows a bottom sheet with a label and a seek bar for picking stroke thickness, starting from
 * StrokeStyle.thickness. Seek bar moves become a two-decimal string stored in an observable
 * property. Its observer refreshes the label and forwards the change to the caller's onChange
 * callback. The init block builds the label before any listener can assign the property.
 */
package com.solritec.smartnote.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

import com.solritec.smartnote.model.StrokeStyle

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onSeekBarChangeListener

@SuppressLint("SetTextI18n")
class ThicknessSelectDialog(context: Context,
                            onChange: (KProperty<*>, String, String) -> Unit)
    : BottomSheetDialog(context) {
    private lateinit var title: TextView
    /**
     * Every assignment rewrites the label, then hands the property and its old and new strings to
     * onChange; title must already be set.
     */
    private var thicknessValue: String by Delegates.observable(StrokeStyle.thickness) { property, old, new ->
        title.text = "笔画粗细：$new"
        onChange(property, old, new)
    }

    init {
        // Removes the dimming, so content behind the sheet is not darkened while it is open.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        context.UI {
            verticalLayout {
                title = textView {
                    text = "笔画粗细：$thicknessValue"
                    gravity = Gravity.CENTER
                }.lparams(matchParent, wrapContent) {
                    topMargin = dip(20)
                }
                seekBar {
                    // Progress maps to thickness at 40 steps per unit
                    progress = (StrokeStyle.thickness.toFloat() * 40).toInt()
                    // The listener is attached after the initial progress is set, so opening the
                    // dialog does not fire onChange.
                    onSeekBarChangeListener {
                        onProgressChanged { _, progress, _ ->
                            thicknessValue = String.format("%.2f", progress / 40F)
                        }
                    }
                }.lparams(wrapContent, wrapContent) {
                    width = matchParent
                    height = dip(90)
                }
            }
        }.also {
            setContentView(it.view)
        }
    }
}
