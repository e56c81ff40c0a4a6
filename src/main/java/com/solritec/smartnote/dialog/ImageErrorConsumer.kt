/*
 * RxJava error Consumer that shows a short fixed-message toast on the UI thread of the share
 * dialog's context, discarding the Throwable.
 */
package com.solritec.smartnote.dialog

import android.widget.Toast

import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread

class ImageErrorConsumer(private val dialog: ShareDialog) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        dialog.context.runOnUiThread {
            Toast.makeText(dialog.context, "生成失败", Toast.LENGTH_SHORT).show()
        }
    }
}
