/*
 * Shows every PaperSkin value as a thumbnail and title in a horizontal list inside a bottom-sheet
 * dialog and tracks which one is selected. The item-click handler writes the clicked position into
 * skinIndex; its observer rebinds the old and new rows so their selected state redraws, then
 * passes the property and both indices to the onChange callback given at construction. The adapter
 * is an inner class because binding reads skinIndex.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.solritec.smartnote.R
import com.solritec.smartnote.model.PaperSkin
import com.solritec.support.onItemClick

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.recyclerview.v7.recyclerView

class PaperSkinDialog(context: Context, onChange: (KProperty<*>, Int, Int) -> Unit) : BottomSheetDialog(context) {
    /**
     * The observer runs after every assignment, even when the value does not change, so clicking
     * the selected item again still calls onChange with equal indices; the initial 0 triggers no
     * callback.
     */
    var skinIndex: Int by Delegates.observable(0) { property, oldValue, newValue ->
        mAdapter.notifyItemChanged(oldValue)
        mAdapter.notifyItemChanged(newValue)
        onChange(property, oldValue, newValue)
    }
    /**
     * Declared before init, so the adapter already exists when the list is built and assigned
     * below.
     */
    val mAdapter = Adapter()

    init {
        // Leaves the screen behind the sheet undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setContentView(context.UI {
            recyclerView {
                setPadding(dip(3), dip(3), dip(3), dip(3))

                layoutManager = LinearLayoutManager(context).apply {
                    orientation = LinearLayoutManager.HORIZONTAL
                }
                adapter = mAdapter
                onItemClick { recyclerView, view, position ->
                    skinIndex = position
                }
            }
        }.view)
    }

    inner class Adapter : RecyclerView.Adapter<Holder>() {
        private val items = PaperSkin.values()

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
                Holder(parent.context.UI {
                    verticalLayout {
                        setPadding(dip(10), dip(10), dip(10), dip(10))
                        gravity = Gravity.CENTER_HORIZONTAL

                        imageView {
                            id = android.R.id.icon
                            backgroundResource = R.drawable.grid_item_border
                            scaleType = ImageView.ScaleType.FIT_CENTER
                        }.lparams(width = wrapContent, height = 0, weight = 1f)

                        textView {
                            id = android.R.id.title
                        }.lparams(width = wrapContent, height = wrapContent) {
                            topMargin = dip(20)
                        }
                    }
                }.view)

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.icon.imageResource = items[position].thumbRes
            holder.title.text = items[position].title
            // Only the row at skinIndex is marked selected.
            holder.itemView.isSelected = position == skinIndex
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Depends on the ids assigned in onCreateViewHolder; without them the cast fails.
         */
        val icon: ImageView = view.findViewById(android.R.id.icon) as ImageView
        val title: TextView = view.findViewById(android.R.id.title) as TextView
    }
}
