/*
 * Base activity that takes the layout's action_bar Toolbar as the delegated Actionable's toolbar
 * and builds a padded back-arrow view as its left view, whose click runs onBackPressed.
 */
package com.solritec.smartnote.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar

import com.solritec.smartnote.R

import org.jetbrains.anko.UI
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.padding
import org.jetbrains.anko.sdk25.coroutines.onClick

open class ToolbarActivity : AppCompatActivity(), Actionable by ActionableToolbar() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The non-null cast throws if the layout lacks action_bar, so a subclass must set its content
    // view before calling super.onCreate.
    val toolbar = findViewById(R.id.action_bar) as Toolbar
    actionableToolbar = toolbar

    UI {
      imageView(R.drawable.arrow_left_dark) {
        dip(16).let {
          padding = it
        }
      }.onClick { onBackPressed() }
    }.view.let { leftView = it }
  }
}
