/*
 * Runnable that toasts the image file's path and does not switch threads, so post it to the UI
 * thread.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.widget.Toast

import java.io.File

class SaveImageToast(private val activity: Activity, private val image: File) : Runnable {
    override fun run() {
        Toast.makeText(activity, "保存到${image.path}", Toast.LENGTH_SHORT).show()
    }
}
