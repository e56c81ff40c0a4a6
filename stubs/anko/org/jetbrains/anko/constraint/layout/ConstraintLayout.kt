// Stands in for Anko (org.jetbrains.anko.constraint.layout), written from this project's callers.
package org.jetbrains.anko.constraint.layout

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.wrapContent

/** A size of 0: the constraints decide it. */
const val matchConstraint: Int = 0

open class _ConstraintLayout(ctx: Context) : ConstraintLayout(ctx) {
    /** Params set in code take effect only once validated. */
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent, init: LayoutParams.() -> Unit = {}): T {
        layoutParams = LayoutParams(width, height).apply { init(); validate() }
        return this
    }
}

inline fun ViewManager.constraintLayout(init: _ConstraintLayout.() -> Unit = {}) = ankoView({ _ConstraintLayout(it) }, 0, init)
