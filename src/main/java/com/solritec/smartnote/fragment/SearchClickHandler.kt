/*
 * Click handler that opens SearchActivity from the fragment's activity; it ignores the scope and
 * view, and does nothing when the fragment has no activity.
 */
package com.solritec.smartnote.fragment

import android.view.View
import com.solritec.smartnote.activity.SearchActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.startActivity

internal class SearchClickHandler(private val fragment: NoteBrowseFragment) {
    operator fun invoke(scope: CoroutineScope, view: View?) {
        fragment.activity?.startActivity<SearchActivity>()
    }
}
