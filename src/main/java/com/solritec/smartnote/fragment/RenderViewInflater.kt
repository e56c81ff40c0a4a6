/*
 * Sets up the frame layout that hosts the note canvas. It keeps the screen on while the layout is
 * shown and stores the included render view in the fragment for later binding.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.R
import com.solritec.smartnote.view.RenderView

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.include

internal class RenderViewInflater(val fragment: PaperComposeFragment,
                                  val ankoContext: AnkoContext<*>) : Function1<_FrameLayout, Unit> {
    override fun invoke(frameLayout: _FrameLayout) = frameLayout.run {
        keepScreenOn = true
        // Inflated with this frame layout as parent and added to it
        fragment.renderView = include<RenderView>(R.layout.render_view_layout)
    }
}
