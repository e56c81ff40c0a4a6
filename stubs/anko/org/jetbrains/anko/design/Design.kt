// Stands in for Anko (org.jetbrains.anko.design), written from this project's callers.
package org.jetbrains.anko.design

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

open class _CoordinatorLayout(ctx: Context) : CoordinatorLayout(ctx) {
    /**
     * Only Anko's width-and-height form of lparams; Anko also has overloads taking a context with
     * attributes, or source params.
     */
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LayoutParams.() -> Unit = {}): T {
        layoutParams = LayoutParams(width, height).apply(init)
        return this
    }
}

inline fun ViewManager.coordinatorLayout(init: _CoordinatorLayout.() -> Unit = {}) = ankoView({ _CoordinatorLayout(it) }, 0, init)
