/*
 * Property delegate for the share dialog's tab index. Every assignment runs afterChange, including
 * one that repeats the current value. Values 0, 1 and 2 activate the note, image and gif tab and
 * show only its layout. Any other value deactivates and hides all three. The constructor's initial
 * value does not run afterChange, so the views stay unchanged until the first assignment.
 */
package com.solritec.smartnote.dialog

import android.view.View

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class IndexObserver(private val initialValue: Int, initial: Int, private val dialog: ShareDialog) : ObservableProperty<Int>(initial) {
    // Activates the selected tab and shows only its layout
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        dialog.noteTab.isActivated = newValue == 0
        dialog.noteLayout.visibility = if (newValue == 0) View.VISIBLE else View.GONE
        dialog.imageTab.isActivated = newValue == 1
        dialog.imageLayout.visibility = if (newValue == 1) View.VISIBLE else View.GONE
        dialog.gifTab.isActivated = newValue == 2
        dialog.gifLayout.visibility = if (newValue == 2) View.VISIBLE else View.GONE
    }
}
