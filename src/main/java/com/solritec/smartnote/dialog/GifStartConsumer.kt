/*
 * RxJava subscribe-time Consumer that shows the given progress dialog on the UI thread when the
 * work starts.
 */
package com.solritec.smartnote.dialog

import android.app.ProgressDialog

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread

class GifStartConsumer(private val dialog: ShareDialog, private val progressDialog: ProgressDialog) : Consumer<Disposable> {
    override fun accept(t: Disposable) {
        // The Disposable is not kept, so this cannot cancel the work.
        dialog.context.runOnUiThread { progressDialog.show() }
    }
}
