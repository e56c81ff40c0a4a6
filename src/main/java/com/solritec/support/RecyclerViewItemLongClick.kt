package com.solritec.support

import android.support.v7.widget.RecyclerView
import android.view.View

/** Calls [handler] with the list, the item's view and its adapter position when an item is long-pressed. */
fun RecyclerView.onItemLongClick(handler: (RecyclerView, View, Int) -> Unit) =
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) = view.setOnLongClickListener {
            val position = getChildAdapterPosition(it)
            if (position != RecyclerView.NO_POSITION) handler(this@onItemLongClick, it, position)
            position != RecyclerView.NO_POSITION
        }

        override fun onChildViewDetachedFromWindow(view: View) = view.setOnLongClickListener(null)
    })
