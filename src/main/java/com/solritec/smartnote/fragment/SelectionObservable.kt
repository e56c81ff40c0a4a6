/*
 * Delegate for the selected papers that updates the merge and delete buttons and the edit title
 * only when the list is reassigned, not when it is changed in place.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.R
import com.solritec.smartnote.model.Paper
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class SelectionObservable(initialValue: MutableList<Paper>, val fragment: NoteBrowseFragment) : ObservableProperty<MutableList<Paper>>(initialValue) {
  override fun afterChange(property: KProperty<*>, oldValue: MutableList<Paper>, newValue: MutableList<Paper>) {
    // Merging needs at least two papers, while deleting needs at least one.
    fragment.mergeButton.isEnabled = newValue.size > 1
    fragment.deleteButton.isEnabled = newValue.size > 0

    // The count fills the selected_paper string, so 3 selected papers put 3 into its placeholder.
    fragment.editTitle.text = fragment.getString(R.string.selected_paper).format(newValue.size).format()
  }

}
