/*
 * Handles a tap on the share dialog's note tab: logged-in users get the note error dialog, others
 * a login toast, and dismiss runs either way.
 */
package com.solritec.smartnote.dialog

import android.view.View
import android.widget.Toast

import com.solritec.smartnote.AccountManager

class ShareDialogTabNoteListener(private val dialog: ShareDialog,private val dismiss: () -> Unit) {
    fun invoke(view: View?) {
        if (AccountManager.isLogin()) {
            dialog.showNoteErrorDialog(dialog.fragment)
        } else {
            Toast.makeText(dialog.fragment.activity, "请先登录", Toast.LENGTH_SHORT).show()
        }
        dismiss()
    }
}
