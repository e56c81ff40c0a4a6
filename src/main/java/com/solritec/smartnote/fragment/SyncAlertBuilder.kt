/*
 * Fills in a confirm dialog that asks whether to import the note pages stored on the device, and
 * shows syncCount in the message.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.dialog.ConfirmDialog
import org.jetbrains.anko.sdk25.coroutines.onClick

internal class SyncAlertBuilder(private val fragment: NoteBrowseFragment, private val syncCount: Int?) : (ConfirmDialog) -> Unit {
    override fun invoke(dialog: ConfirmDialog) {
        dialog.apply {
            messageView.text = "设备中储存了${syncCount}页笔记"
            instructionView.text = "导入笔记过程中设备将无法书写"
            cancelButton.text = "暂不同步"
            // Declining closes the dialog and stops the pull-to-refresh indicator.
            cancelButton.onClick {
                dialog.dismiss()
                fragment.smartRefreshLayout.finishRefresh()
            }
            okButton.text = "开始同步"
            // Confirming closes the dialog and starts the memo sync with the clicked button's
            // context. The refresh indicator is not finished here.
            okButton.onClick {
                dialog.dismiss()
                NotepadManager.trySyncMemo(it!!.context)
            }
        }
    }
}
