/*
 * Fills the three slots of the Actionable contract inside a given toolbar. Assigning
 * actionableToolbar first adds a full-size frame holding three side-by-side slot layouts; the
 * leftView, centerView and rightView properties then read and replace the single view held in each
 * slot. The slot fields are lateinit, so any slot view property used before a non-null toolbar has
 * been assigned throws instead of returning null.
 */
package com.solritec.smartnote.activity

import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import kotlin.properties.Delegates
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.wrapContent

class ActionableToolbar : Actionable {

    /**
     * Filled only by the actionableToolbar observer, which reassigns all three every time a
     * non-null toolbar is set.
     */
    private lateinit var leftLayout: RelativeLayout
    private lateinit var centerLayout: RelativeLayout
    private lateinit var rightLayout: RelativeLayout

    // Builds the left, right and center slots inside the toolbar once it is set
    override var actionableToolbar: Toolbar? by Delegates.observable<Toolbar?>(null) { _, _, newToolbar ->
        if (newToolbar != null) {
            newToolbar.apply {
                AnkoContextImpl(context, context, false).apply {
                    frameLayout {
                        relativeLayout {
                            layoutParams = FrameLayout.LayoutParams(wrapContent, matchParent, Gravity.LEFT)
                        }.also {
                            leftLayout = it
                        }
                        relativeLayout {
                            layoutParams = FrameLayout.LayoutParams(wrapContent, matchParent, Gravity.RIGHT)
                        }.also {
                            rightLayout = it
                        }
                        // The center slot is added last, so where it overlaps the left or right
                        // slot the frame draws it on top.
                        relativeLayout {
                            layoutParams = FrameLayout.LayoutParams(wrapContent, matchParent, Gravity.CENTER)
                        }.also {
                            centerLayout = it
                        }
                    }
                    // Matching the parent in both dimensions, the frame fills the toolbar. Each
                    // non-null assignment builds fresh slots, and views in earlier slots are not
                    // moved.
                    newToolbar.addView(view, ViewGroup.LayoutParams(matchParent, matchParent))
                }
            }
        }
    }

    /**
     * Each slot view is read and written through getInnerView and setInnerView on its own layout.
     */
    override var leftView: View?
        get() = getInnerView(leftLayout)
        set(value) {
            // Assigning null is ignored and keeps the current view; there is no way to empty a
            // slot through this property.
            if (value != null) {
                setInnerView(leftLayout, value)
            }
        }

    override var centerView: View?
        get() = getInnerView(centerLayout)
        set(value) {
            if (value != null) {
                setInnerView(centerLayout, value)
            }
        }

    override var rightView: View?
        get() = getInnerView(rightLayout)
        set(value) {
            if (value != null) {
                setInnerView(rightLayout, value)
            }
        }

    /**
     * Setters leave exactly one child, so an empty slot reads as null and otherwise its sole view
     * is returned.
     */
    private fun getInnerView(container: ViewGroup): View? {
        return if (container.childCount == 1) container.getChildAt(0) else null
    }

    /**
     * Removing the old child first keeps the one-child rule that getInnerView relies on.
     */
    private fun setInnerView(container: RelativeLayout, view: View) {
        container.removeAllViews()
        val viewParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        // Centering within the slot, which matches the toolbar's height, keeps the view vertically
        // centered in the toolbar.
        viewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        container.addView(view, viewParams)
    }
}
