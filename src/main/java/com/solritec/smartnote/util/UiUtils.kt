/*
 * Anko DSL helpers build the app's layouts, and a few small utilities act on views. The layout
 * helpers either add weighted icon-and-title menu columns to a row, or stack a 4:3 header above a
 * content area with an optional card floating over both. The utilities are a data-binding adapter
 * for image levels and View extensions that show or hide the soft keyboard.
 */
package com.solritec.smartnote.util

import android.content.Context.INPUT_METHOD_SERVICE
import android.databinding.BindingAdapter
import android.support.constraint.ConstraintLayout.LayoutParams.PARENT_ID
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.solritec.smartnote.R

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Width 0 with weight 1 splits the row evenly among sibling items. The optional init runs last
 * inside the column, so it can adjust the icon and title views.
 */
fun _LinearLayout.bottomMenuItem(icon: Int, title: String, init: (LinearLayout.() -> Unit)? = null) =
        (verticalLayout {
            padding = dip(10)
            gravity = Gravity.CENTER_HORIZONTAL
            imageView {
                id = R.id.icon
                imageResource = icon
            }.lparams(wrapContent, wrapContent)
            textView(title) {
                id = R.id.title
                gravity = Gravity.CENTER
            }.lparams(wrapContent, wrapContent) {
                topMargin = dip(5)
            }
            if (init != null) {
                init()
            }
        }.lparams(0, wrapContent, weight = 1f) {
            topMargin = dip(10)
            bottomMargin = dip(10)
            leftMargin = dip(5)
            rightMargin = dip(5)
        })

fun ViewManager.headContentLayout(headLayout: _ConstraintLayout.() -> View, contentLayout: _ConstraintLayout.() -> View) =
        headContentCardLayout(headLayout, contentLayout) {
            view {
                visibility = View.GONE
            }
        }

fun ViewManager.headContentCardLayout(headLayout: _ConstraintLayout.() -> View, contentLayout: _ConstraintLayout.() -> View,
                                      cardLayout: _ConstraintLayout.() -> View) {
    constraintLayout {
        // A matchConstraint height with ratio H,4:3 makes the height follow the width: a
        // 400px-wide parent gives a 300px header.
        val head = headLayout().lparams(matchParent, matchConstraint) {
            topToTop = PARENT_ID
            dimensionRatio = "H,4:3"
        }.apply {
            backgroundColorResource = R.color.colorPrimary
        }
        contentLayout().lparams(matchParent, matchConstraint) {
            // The content stretches from the header's bottom to the parent's bottom, taking
            // whatever height the header leaves.
            topToBottom = head.id
            bottomToBottom = PARENT_ID
        }.apply {
            backgroundColorResource = R.color.background
        }
        // The card is centred at 87.5% of the parent width and 75% of its height, capped at 550dp.
        // A 0.4 vertical bias lifts it above centre, and because it is added last it draws over
        // the header and content.
        cardLayout().lparams(matchConstraint, matchConstraint) {
            leftToLeft = PARENT_ID
            rightToRight = PARENT_ID
            constrainedWidth = true
            matchConstraintPercentWidth = 0.875f
            topToTop = PARENT_ID
            bottomToBottom = PARENT_ID
            constrainedHeight = true
            matchConstraintPercentHeight = 0.75f
            matchConstraintMaxHeight = dip(550)
            verticalBias = 0.4f
        }.apply {
            backgroundResource = R.drawable.round_rect_solid_light_stroke_dark
        }
    }
}

@BindingAdapter("bind:imageLevel")
fun setImageLevel(v: ImageView, level: Int) {
    v.setImageLevel(level)
}

fun View.showKeyboard() {
    (context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(this, InputMethodManager.SHOW_FORCED)
}

fun View.hideKeyboard() {
    (context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
}
