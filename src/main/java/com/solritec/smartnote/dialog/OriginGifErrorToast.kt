/*
 * Shows a short fixed-message toast through the share dialog's context, ignoring its Context
 * argument.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.widget.Toast

class OriginGifErrorToast(private val dialog: ShareDialog) : (Context) -> Unit {
    /**
     * It does not switch threads, so the caller must already be on the UI thread.
     */
    override fun invoke(context: Context) {
        Toast.makeText(dialog.context, "生成gif失败", Toast.LENGTH_SHORT).show()
    }
}
