package com.solritec.support

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Calls handler with the list, the row and its adapter position when a row is clicked.
 */
fun RecyclerView.onItemClick(handler: (RecyclerView, View, Int) -> Unit) =
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) =
            view.setOnClickListener { handler(this@onItemClick, it, getChildAdapterPosition(it)) }

        override fun onChildViewDetachedFromWindow(view: View) = view.setOnClickListener(null)
    })
