package com.solritec.smartnote.fragment

import com.solritec.smartnote.dialog.PaperSkinDialog
import com.solritec.smartnote.model.PaperSkin

class PaperSkinDialogLambda(val fragment: PaperComposeFragment) : () -> PaperSkinDialog {
  override fun invoke(): PaperSkinDialog {
    return PaperSkinDialog(fragment.activity!!, { _, _, newValue ->
      val activePaperKey = fragment.activePaperKey
      if (activePaperKey != fragment.boundPaperKey) {
        // The thumbnail background changes only when the active paper is not the bound one, and
        // only for a new skin (opening the paper sets its own skin here too).
        if (fragment.paper != null && fragment.paper!!.skinIndex != newValue)
          fragment.updateThumbBackground(newValue)
      }
      // newValue indexes PaperSkin.values(), so it must be within range.
      fragment.paperView.setBackgroundResource(PaperSkin.values()[newValue].imageRes)
      fragment.realm.executeTransaction {
        fragment.paper?.skinIndex = newValue
      }
    })
  }
}
