/*
 * RxJava error Consumer that ignores the Throwable and shows a short fixed-message toast.
 */
package com.solritec.smartnote.dialog

import android.widget.Toast

import io.reactivex.functions.Consumer

import org.jetbrains.anko.runOnUiThread

class GifErrorConsumer(private val dialog: ShareDialog) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        // Moving to the UI thread lets the error arrive on any scheduler thread.
        dialog.context.runOnUiThread {
            Toast.makeText(dialog.context, "生成gif失败", Toast.LENGTH_SHORT).show()
        }
    }
}
