/*
 * Saves the dialog's processed bitmap as a PNG in the public Pictures directory, named by the
 * current millisecond time, and passes the file to the dialog to announce the new image.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import com.solritec.smartnote.util.withinDir
import java.util.Date

/**
 * 保存图片至本地，并通知图片变更
 */
internal class ShareImageSaveAndNotify(
    private val dialog: ShareDialog,
    private val dismiss: () -> Unit
) {

    operator fun invoke(view: View?) {
        val activity = view?.context as Activity
        dialog.processImage { bitmap ->
            val fileName = "${Date().time}.png"

            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The !! throws if withinDir gives null, so nothing is written or announced.
            val file = fileName.withinDir(dir)!!
            file.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, it)
            }

            dialog.notifyImageChange(activity, file)
        }
        dismiss()
    }
}
