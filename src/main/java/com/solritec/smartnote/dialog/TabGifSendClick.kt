/*
 * On click, processes the original GIF through the dialog and hands the resulting file to
 * sendImage with the image/gif MIME type, then calls dismiss.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.view.View

internal class TabGifSendClick(private val dialog: ShareDialog, private val dismiss: () -> Unit) : (View?) -> Unit {

    override fun invoke(view: View?) {
        val activity = view?.context as Activity
        dialog.processOriginGif {
            val (file, bitmap) = it
            dialog.sendImage(activity, file, "image/gif")
        }
        dismiss()
    }
}
