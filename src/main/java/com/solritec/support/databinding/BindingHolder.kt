/*
 * Wraps a data-binding object as a RecyclerView row whose itemView is the binding's root. create
 * inflates the layout with parent for its layout params but does not attach it, since RecyclerView
 * attaches rows itself.
 */
package com.solritec.support.databinding

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * A list row holding the binding of its layout.
 */
class BindingHolder<out T : ViewDataBinding>(val binding: T) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun <T : ViewDataBinding> create(layoutRes: Int, parent: ViewGroup): BindingHolder<T> =
            BindingHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), layoutRes, parent, false))
    }
}
