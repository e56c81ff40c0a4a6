/*
 * On click, processes the original GIF through the dialog and passes the resulting file to
 * notifyImageChange, then calls dismiss.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.view.View

internal class TabGifNotifyClick(private val dialog: ShareDialog, val dismiss: () -> Unit) : (View?) -> Unit {

    override fun invoke(view: View?) {
        val activity = view?.context as Activity
        dialog.processOriginGif {
            val (file, bitmap) = it
            dialog.notifyImageChange(activity, file)
        }
        dismiss()
    }
}
