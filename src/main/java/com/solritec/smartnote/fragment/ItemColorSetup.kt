/*
 * Wires the color toolbar item by storing its icon view in the fragment and handling clicks on it.
 * A click opens the color dialog only while the active paper is the bound one.
 */
package com.solritec.smartnote.fragment

import android.widget.ImageView
import android.widget.LinearLayout

import com.solritec.smartnote.R

import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.toast

internal class ItemColorSetup(val fragment: PaperComposeFragment,
                              val ankoContext: AnkoContext<*>) : Function1<LinearLayout, Unit> {
    override fun invoke(layout: LinearLayout) = layout.run {
        fragment.itemColorIcon = findViewById(R.id.icon) as ImageView
        onClick {
            // Differing keys mean real-time mode is not on, so a prompt toast is shown instead of
            // the dialog.
            if (fragment.activePaperKey != fragment.boundPaperKey)
                ankoContext.toast("请先进入实时模式")
            else
                fragment.colorSelectDialog.show()
        }
    }
}
