/*
 * Delegate for the edit-mode flag: after each change it passes the new value to the hosting
 * TabActivity and swaps the visible containers.
 */
package com.solritec.smartnote.fragment

import android.view.View
import com.solritec.smartnote.activity.TabActivity
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class EditModeObservable(initialValue: Boolean, val fragment: NoteBrowseFragment) : ObservableProperty<Boolean>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
    (fragment.activity!! as TabActivity).editMode = newValue

    // Edit mode shows the bottom bar and edit header and hides the search container; leaving it
    // does the reverse.
    fragment.bottomView.visibility = if (newValue) View.VISIBLE else View.GONE
    fragment.editContainer.visibility = if (newValue) View.VISIBLE else View.GONE
    fragment.serchContainer.visibility = if (newValue) View.GONE else View.VISIBLE
  }
}
