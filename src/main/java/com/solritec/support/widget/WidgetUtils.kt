/*
 * Extension helpers that set the action bar's title and subtitle, toggle the action bar together
 * with the status bar colour and flag, and keep a RecyclerView and its empty placeholder in
 * opposite visibility by watching the adapter.
 */
package com.solritec.support.widget

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View

import com.solritec.smartnote.R

fun AppCompatActivity.setTitle(title: CharSequence?, subtitle: CharSequence?) {
  supportActionBar?.apply {
    setTitle(title)
    setSubtitle(subtitle)
  }
}

fun AppCompatActivity.toggleActonBar() {
  supportActionBar?.apply {
    if (isShowing) {
      hide()
      window.statusBarColor = Color.TRANSPARENT
      // The light status bar flag asks for dark icons over the transparent bar.
      window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else {
      show()
      window.statusBarColor = ContextCompat.getColor(this@toggleActonBar, R.color.colorPrimaryDark)
      window.decorView.systemUiVisibility = window.decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
  }
}

fun RecyclerView.setEmptyView(emptyView: View) {
  object : RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
      // Exactly one of the list and the empty view shows: a count of 0 shows the empty view, and a
      // count of 3 shows the list.
      this@setEmptyView.visibility = if (this@setEmptyView.adapter!!.itemCount > 0) View.VISIBLE else View.GONE
      emptyView.visibility = if (this@setEmptyView.adapter!!.itemCount <= 0) View.VISIBLE else View.GONE
    }

    // Inserted or removed ranges change the count too.
    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()

    override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()

  }.apply {
    // The adapter must be set before this call, and only this adapter is watched.
    this@setEmptyView.adapter!!.registerAdapterDataObserver(this)
    // Runs once now so both views match the current count before any change.
    onChanged()
  }
}
