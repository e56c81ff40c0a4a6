/*
 * Builds the dialog shown after a paper fails to parse. Confirming retries parsing of
 * fragment.failedPaperKey, and declining opens the note error dialog for that same key.
 */
package com.solritec.smartnote.fragment

import android.widget.Toast
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.dialog.ParseDialog

internal class ParseDialogFactory(private val fragment: NoteBrowseFragment) : () -> ParseDialog {
    override fun invoke(): ParseDialog = ParseDialog(fragment.activity!!) { _, _, isConfirm ->
        if (isConfirm) {
            fragment.retryParse(fragment.failedPaperKey)
        } else {
            // If the user declines while not logged in, only a short toast asking them to log in
            // appears, and no error dialog opens.
            if (AccountManager.isLogin()) {
                fragment.showNoteErrorDialog(fragment.failedPaperKey)
            } else {
                Toast.makeText(fragment.activity, "请先登录", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
