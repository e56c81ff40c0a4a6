/*
 * Creates, on each call, a color picker dialog tied to the fragment's activity that rewrites the
 * shared stroke color when an entry is picked.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.ColorSelectDialog
import com.solritec.smartnote.model.StrokeStyle

internal class ColorSelectDialogFactory(val fragment: PaperComposeFragment) : () -> ColorSelectDialog {
    override fun invoke() = ColorSelectDialog(fragment.activity!!) { _, _, index ->
        StrokeStyle.color = StrokeStyle.Color.values()[index]
        // Skipped while no binder is bound, but the shared style still keeps the new color.
        fragment.renderBinder?.setStrokeStyle(StrokeStyle.color.rawValue, StrokeStyle.thickness)
    }
}
