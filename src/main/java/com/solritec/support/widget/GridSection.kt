package com.solritec.support.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A grid cut into titled sections: each section starts on a new row under its title.
 */
object GridSection {
    interface Adapter {
        /** Items in the section of [position]. */
        fun getSectionSize(position: Int): Int

        /** Index of [position] within its section. */
        fun getSectionOffset(position: Int): Int

        fun getSectionTitle(position: Int): String
    }

    /** The last item of a section fills the rest of its row, so the next section starts a new one. */
    class SpanSizeLookup(private val spanCount: Int, private val adapter: Adapter) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val offset = adapter.getSectionOffset(position)
            return if (offset == adapter.getSectionSize(position) - 1) spanCount - offset % spanCount else 1
        }
    }

    /** Leaves room above a section's first row and draws the section title there. */
    class HeaderDecoration(private val adapter: Adapter) : RecyclerView.ItemDecoration() {
        var paddingStart = 0
        var paddingTop = 0
        var paint = Paint()

        private val headerHeight get() = (paddingTop * 3 / 2 + paint.descent() - paint.ascent()).toInt()

        private fun spanCount(parent: RecyclerView) = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION && adapter.getSectionOffset(position) < spanCount(parent))
                outRect.top = headerHeight
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position == RecyclerView.NO_POSITION || adapter.getSectionOffset(position) != 0) continue
                val top = child.top - headerHeight
                c.drawText(adapter.getSectionTitle(position), paddingStart.toFloat(),
                        top + paddingTop - paint.ascent(), paint)
            }
        }
    }
}
