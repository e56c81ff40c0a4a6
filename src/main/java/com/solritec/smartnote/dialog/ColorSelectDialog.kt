/*
 * Shows a bottom-sheet grid of stroke colors, five cells per row, with one cell per
 * StrokeStyle.Color value, and does not dim the screen behind it. Tapping a cell sets colorIndex.
 * Its observable delegate asks the adapter to rebind both the old and the new cell, then passes
 * the property, old index and new index to the caller's onChange. The highlight comes from
 * View.isSelected, which onBindViewHolder sets by comparing each position with colorIndex.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import com.solritec.smartnote.model.StrokeStyle
import com.solritec.support.onItemClick
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.verticalLayout

/**
 * onChange receives positions in StrokeStyle.Color.values(), not color values.
 */
class ColorSelectDialog(context: Context,
                        onChange: (property: KProperty<*>, old: Int, new: Int) -> Unit) : BottomSheetDialog(context) {
    /**
     * This is initialized before the init block runs, because property initializers and init
     * blocks execute in declaration order.
     */
    internal val mAdapter = Adapter()

    init {
        // Clearing the dim flag keeps the content behind the sheet fully visible while a color is
        // picked.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        with(AnkoContext.create(context)) {
            recyclerView {
                setPadding(dip(3), dip(3), dip(3), dip(3))
                layoutManager = GridLayoutManager(context, 5).apply { orientation = LinearLayoutManager.VERTICAL }
                adapter = mAdapter
                onItemClick { _, _, position -> colorIndex = position }
            }
            setContentView(view)
        }
    }

    /**
     * The starting value 9 marks the cell at position 9 as selected and is never reported to
     * onChange. The observable callback fires on every assignment, so tapping the already selected
     * cell still calls onChange, with old equal to new.
     */
    private var colorIndex by Delegates.observable(9) { prop, old, new ->
        mAdapter.notifyItemChanged(old)
        mAdapter.notifyItemChanged(new)

        onChange(prop, old, new)
    }

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        private val items = StrokeStyle.Color.values()
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = with(parent.context) {
            Holder(AnkoContext.create(this).apply {
                verticalLayout {
                    padding = dip(10)
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        id = android.R.id.icon
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }.lparams(dip(29), dip(29))
                }
            }.view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.icon.imageResource = items[position].imageResource
            // notifyItemChanged on the old and new positions brings both cells back here, which
            // moves the highlight.
            holder.itemView.isSelected = position == colorIndex
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The id matches the one given to the image view in onCreateViewHolder.
         */
        val icon: ImageView = view.findViewById(android.R.id.icon) as ImageView
    }
}
