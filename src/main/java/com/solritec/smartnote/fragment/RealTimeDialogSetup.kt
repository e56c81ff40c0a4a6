/*
 * Fills the real-time confirmation dialog with its message, and makes its OK button try to bind
 * the note service and then close the dialog.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.ConfirmDialog

import org.jetbrains.anko.sdk25.coroutines.onClick

internal class RealTimeDialogSetup(val fragment: PaperComposeFragment) : Function1<ConfirmDialog, Unit> {
    override fun invoke(dialog: ConfirmDialog) = dialog.run {
        messageView.text = "开始实时传输笔迹"
        okButton.onClick {
            fragment.tryBindService()
            dismiss()
        }
    }
}
