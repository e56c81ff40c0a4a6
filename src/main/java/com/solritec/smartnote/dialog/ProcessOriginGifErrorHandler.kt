/*
 * Handles an error from original-GIF processing by running OriginGifErrorToast with the dialog's
 * context on the UI thread.
 */
package com.solritec.smartnote.dialog

import io.reactivex.functions.Consumer
import org.jetbrains.anko.runOnUiThread

internal class ProcessOriginGifErrorHandler<T>(private val dialog: ShareDialog) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        dialog.context!!.runOnUiThread { OriginGifErrorToast(dialog)(this) }
    }
}
