/*
 * Click handler setting the dialog index to 0, the note value in IndexObserver.
 */
package com.solritec.smartnote.dialog

import android.view.View

class NoteTabClick(private val dialog: ShareDialog) : (View?) -> Unit {
    override fun invoke(view: View?) {
        dialog.index = 0
    }
}
