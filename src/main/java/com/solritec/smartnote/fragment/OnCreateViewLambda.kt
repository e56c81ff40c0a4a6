/*
 * Builds the compose fragment's layout with Anko: a frame holding the paper view from the host
 * activity's paperLayout, then a bottom bar with color, thickness, background and real-time items.
 * The created views and items are stored on the fragment so its other code can reach them later.
 * The host activity must be a PaperActivity, or the cast throws.
 */
package com.solritec.smartnote.fragment

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.PaperActivity
import com.solritec.smartnote.util.bottomMenuItem
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

class OnCreateViewLambda(val fragment: PaperComposeFragment) : Function1<AnkoContext<Fragment>, Unit> {

  override fun invoke(ui: AnkoContext<Fragment>) {
    ui.apply {
      frameLayout {
        val activity = fragment.getActivity() as PaperActivity
        // paperLayout returns a builder that is applied to this frame, and its result becomes
        // fragment.paperView, whose background the skin dialog later sets.
        fragment.paperView = activity.paperLayout(RenderViewInflater(fragment, this@apply))(this)

        activity.bottomLayout {
          fragment.itemColor = this.bottomMenuItem(R.drawable.ic_color, "色板", ItemColorSetup(fragment, this@apply))
          fragment.itemThickness = this.bottomMenuItem(R.drawable.ic_thickness, "笔画") {
            fragment.itemThicknessIcon = findViewById<View>(R.id.icon)
            onClick {
              // Thickness can only be changed while the active paper is bound for real-time input
              val activePaperKey = fragment.activePaperKey
              if (activePaperKey != fragment.boundPaperKey) {
                // The toast asks the user to enter real-time mode first, and the return leaves
                // only this click handler.
                Toast.makeText(ui.ctx, "请先进入实时模式", Toast.LENGTH_SHORT).show()
                return@onClick
              }
              fragment.thicknessSelectDialog.show()
            }
          }

          // The background item is not stored on the fragment, because it only opens the skin
          // dialog.
          this.bottomMenuItem(R.drawable.ic_skin, "背景").onClick {
            fragment.paperSkinDialog.show()
          }

          fragment.itemRealtime = this.bottomMenuItem(R.drawable.ic_realtime, "实时") {
            fragment.itemRealtimeIcon = findViewById<ImageView>(R.id.icon)
            onClick {
              fragment.activateRealTime()
            }
          }
        }
      }
    }
  }
}
