/*
 * Click handler setting the dialog index to 2, the gif value in IndexObserver.
 */
package com.solritec.smartnote.dialog

import android.view.View

class GifTabClick(private val dialog: ShareDialog) : (View?) -> Unit {
    override fun invoke(view: View?) {
        dialog.index = 2
    }
}
