package com.solritec.smartnote.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The first view of [type] in this view's tree, depth first. */
fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).find(type) }.firstOrNull() }

/** The text view showing [text] in this view's tree. */
fun View.text(text: String): TextView? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).text(text) }.firstOrNull() }
