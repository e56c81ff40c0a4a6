/*
 * Builds a thickness dialog whose callback stores the chosen value in the shared StrokeStyle and
 * pushes colour and thickness to the fragment's renderer.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.ThicknessSelectDialog
import com.solritec.smartnote.model.StrokeStyle

class ThicknessSelectDialogCreator(
    private val fragment: PaperComposeFragment
) : () -> ThicknessSelectDialog {
    override fun invoke(): ThicknessSelectDialog = ThicknessSelectDialog(fragment.activity!!) { _, _, newValue ->
        StrokeStyle.thickness = newValue
        // If renderBinder is null, the renderer is not updated, but the shared thickness still
        // changes.
        fragment.renderBinder?.setStrokeStyle(StrokeStyle.color.rawValue, StrokeStyle.thickness)
    }
}
