/*
 * Shows a bottom sheet that asks whether to delete a given number of selected notes, with a cancel
 * button and a delete button. Each button dismisses the sheet and then sets editMode. The observer
 * on editMode passes the property, the old value and the new value to the onChange callback from
 * the caller. While the sheet is in use, notifyDeleteTextView can rewrite the count line.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.graphics.Color
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.solritec.smartnote.R
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class DeleteDialog(context: Context,
                   num :Int,
                   onChange:(KProperty<*>, Boolean, Boolean)->Unit
                   ) : BottomSheetDialog(context) {

    init {
        // Clearing the dim flag leaves the content behind the sheet undarkened.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }


    /**
     * This is assigned inside the layout init block, so any constructed instance has it set before
     * notifyDeleteTextView can run.
     */
    private lateinit var deleteTextView :TextView

    init {
        setContentView(context.UI{
            relativeLayout{
                verticalLayout {
                    deleteTextView= textView {
                        // The count is formatted the same way in notifyDeleteTextView, so changes
                        // to this text must be made in both places.
                        text = String.format(context.getString(R.string.delete_selected_note),num)
                        textSize = 19f
                        textColor = Color.parseColor("#313638")
                    }.lparams{
                        topMargin = dip(26)
                    }
                    textView {
                        text = context.getText(R.string.deleted_no_recover)
                        textSize = 12f
                        textColor = Color.parseColor("#313638")
                    }.lparams{
                        topMargin = dip(3)
                    }
                }.lparams{
                    leftMargin = dip(37)
                }

                // This button row is placed only by its own top margin and right alignment within
                // the RelativeLayout. It is not anchored below the text column, so taller text
                // above can overlap it.
                linearLayout {

                    textView {
                        text = context.getString(R.string.cancel)
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#5383C3")
                        background = context.getDrawable(R.drawable.shape_rectangle_gray)

                        // Click handlers run only after construction, so the editMode delegate
                        // declared later in the class is ready by then. The observable fires even
                        // when the value is unchanged, so a cancel with no earlier confirm gives
                        // onChange the values false, false.
                        onClick {
                            this@DeleteDialog.dismiss()
                            editMode = false
                        }
                    }.lparams(dip(45), dip(24))
                    textView {
                        text = context.getString(R.string.delete)
                        textSize = 12f
                        gravity = Gravity.CENTER
                        textColor = Color.parseColor("#ffffff")
                        background = context.getDrawable(R.drawable.shape_rectangle_blue)

                        // This sets editMode to true after the sheet is dismissed. A second
                        // confirm gives onChange the values true, true.
                        onClick {
                            this@DeleteDialog.dismiss()
                            editMode = true
                        }
                    }.lparams(dip(45), dip(24)){
                        leftMargin = dip(20)
                    }
                }.lparams(wrapContent, wrapContent){
                    topMargin = dip(59)
                    bottomMargin = dip(24)
                    rightMargin = dip(37)
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }

            }
        }.view)
    }

    // true once the user confirms deletion, false on cancel
    private var editMode:Boolean by Delegates.observable(false) { p, old, new ->onChange(p, old,new)}

    /**
     * This uses the same format string as the first text view. For example, a num of 3 is put into
     * delete_selected_note.
     */
    fun notifyDeleteTextView(num: Int) {
        deleteTextView.text = String.format(context.getString(R.string.delete_selected_note),num)
    }
}
