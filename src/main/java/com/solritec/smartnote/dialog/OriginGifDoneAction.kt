/*
 * RxJava completion Action that dismisses the given progress dialog on the UI thread of the share
 * dialog's context.
 */
package com.solritec.smartnote.dialog

import android.app.ProgressDialog

import io.reactivex.functions.Action

import org.jetbrains.anko.runOnUiThread

class OriginGifDoneAction(private val dialog: ShareDialog, private val progressDialog: ProgressDialog) : Action {
    override fun run() {
        dialog.context.runOnUiThread { progressDialog.dismiss() }
    }
}
