/*
 * Ends multi-select: empties the fragment's selection, reassigns it to selectData, redraws every
 * adapter row and switches action mode off.
 */
package com.solritec.smartnote.fragment

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class CancelSelectionClickHandler(private val fragment: NoteBrowseFragment) {
    operator fun invoke(scope: CoroutineScope, view: View?) {
        fragment.selection.clear()
        fragment.selectData = fragment.selection
        fragment.paperAdapter.notifyDataSetChanged()
        fragment.actionMode = false
    }
}
