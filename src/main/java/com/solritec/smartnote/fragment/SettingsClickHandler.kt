/*
 * Click handler that starts SettingsActivity through the given Anko context, ignoring the
 * coroutine scope and the clicked view.
 */
package com.solritec.smartnote.fragment

import android.view.View
import com.solritec.smartnote.activity.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.startActivity

internal class SettingsClickHandler(private val context: AnkoContext<*>) {
    operator fun invoke(scope: CoroutineScope, view: View?) {
        context.startActivity<SettingsActivity>()
    }
}
