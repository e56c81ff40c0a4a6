/*
 * Builds the delete confirmation dialog for the current selection; on confirmation it requests
 * remote deletes, removes the papers from Realm, then clears the selection and leaves action mode.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.DeleteDialog
import com.solritec.smartnote.service.SyncService

internal class DeleteDialogFactory(val fragment: NoteBrowseFragment) : () -> DeleteDialog {
  override fun invoke(): DeleteDialog {
    return DeleteDialog(fragment.activity!!, fragment.selection.size) { property, old, new ->
      if (new) {
        // Only papers that carry a remoteId get a SyncService delete request.
        fragment.selection.forEach {
          it.remoteId?.also { remoteId -> SyncService.deletePaper(fragment.activity!!, remoteId) }
        }
        fragment.realm.executeTransaction {
          fragment.selection.forEach {
            // Papers that are no longer valid are skipped, since Realm cannot delete them again.
            if (it.isValid) {
              it.deleteFromRealm()
            }
          }
        }
        fragment.selection.clear()
        fragment.selectData = fragment.selection
        fragment.actionMode = false
      }
    }
  }
}
