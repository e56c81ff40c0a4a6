/*
 * Handles a grid item click by adding the clicked paper to the fragment's selection and switching
 * the fragment into action mode.
 */
package com.solritec.smartnote.fragment

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

internal class RecyclerGridItemClick(private val emptyView: TextView, private val fragment: NoteBrowseFragment) :
    (RecyclerView, View, Int) -> Unit {
    override fun invoke(recyclerView: RecyclerView, view: View, index: Int) {
        val key = fragment.results[index]!!.createTime
        val boundPaper = fragment.boundPaperKey
        // Papers are matched by createTime. The bound paper is never added to the selection, but
        // action mode is still switched on below.
        if (boundPaper == null || key != boundPaper) {
            fragment.selection.apply { add(fragment.results[index]!!) }
                .also { fragment.selectData = it }
            // Only the clicked cell is rebound, so it can redraw its selected state.
            fragment.paperAdapter.notifyItemChanged(index)
        }
        fragment.actionMode = true
    }
}
