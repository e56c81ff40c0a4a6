/*
 * Builds the merge confirmation dialog with the current selection count, and starts the page merge
 * only when the user confirms.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.MergeDialog

internal class MergeDialogFactory(private val fragment: NoteBrowseFragment) : () -> MergeDialog {
    override fun invoke(): MergeDialog = MergeDialog(fragment.activity!!, fragment.selection.size) { _, _, isConfirm ->
        if (isConfirm) {
            fragment.startMergePages()
        }
    }
}
