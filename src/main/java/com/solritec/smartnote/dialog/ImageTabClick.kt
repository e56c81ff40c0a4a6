/*
 * Click handler setting the dialog index to 1, the image value in IndexObserver.
 */
package com.solritec.smartnote.dialog

import android.view.View

class ImageTabClick(private val dialog: ShareDialog) : (View?) -> Unit {
    override fun invoke(view: View?) {
        dialog.index = 1
    }
}
