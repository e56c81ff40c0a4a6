/*
 * Builds settings-screen rows as Anko DSL lambdas with a _LinearLayout receiver: each function
 * returns a block that adds its views only when it is invoked inside a vertical container, not
 * when the function is called. settingBaseItem supplies the shared white, padded row with an icon
 * and title. The value and switch variants pass it a trailing-content lambda that runs inside that
 * row's RelativeLayout. The divider builders add either blank space or a thin colored line between
 * rows.
 */
package com.solritec.smartnote.activity

import android.support.annotation.DrawableRes
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.solritec.smartnote.R
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.space
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view

class SettingViewUtil {
    companion object {
        /**
         * Returns a builder rather than a view, so callers apply it inside their own layout block;
         * the gap is an empty Space as tall as a dimension resource.
         */
        fun sectionDivider(): (_LinearLayout).() -> View = {
            space().lparams(matchParent, dimen(R.dimen.setting_section_divider_height))
        }

        /**
         * A plain View filled with the divider color gives a full-width line one line_height tall.
         */
        fun itemDivider(): (_LinearLayout).() -> View = {
            view {
                backgroundColorResource = R.color.divider_dark
            }.lparams(matchParent, dimen(R.dimen.line_height))
        }

        /**
         * layout is invoked after the title TextView is added, so its views become later children
         * of the same RelativeLayout and place themselves with their own rules, such as aligning
         * to the parent end.
         */
        fun settingBaseItem(
                title: String,
                @DrawableRes titleDrawable: Int?,
                layout: (_RelativeLayout).() -> View): (_LinearLayout).() -> RelativeLayout {
            return {
                relativeLayout {
                    backgroundColorResource = R.color.white
                    leftPadding = dimen(R.dimen.setting_item_padding_horizontal)
                    rightPadding = dimen(R.dimen.setting_item_padding_horizontal)
                    textView {
                        compoundDrawablePadding = dip(14)
                        // titleDrawable is forced non-null, so a null value throws when the row is
                        // built; the callers' default of 0 reaches here and means no left
                        // drawable.
                        setCompoundDrawablesWithIntrinsicBounds(titleDrawable!!, 0, 0, 0)
                        textColorResource = R.color.text_color_dark
                        text = title
                    }.lparams {
                        centerVertically()
                    }
                    // Runs the caller's content with this RelativeLayout as receiver, so any
                    // listener it sets or view it adds belongs to the row.
                    layout()
                }.lparams(matchParent, dimen(R.dimen.setting_item_height))
            }
        }

        /**
         * Row with a right-aligned value text and an arrow; with no handler the row has no click
         * listener.
         */
        fun settingValueItem(
                title: String,
                @DrawableRes titleDrawable: Int? = 0,
                value: CharSequence? = null,
                handler: (suspend CoroutineScope.(View?) -> Unit)? = null): (_LinearLayout).() -> View {
            return settingBaseItem(title, titleDrawable) {
                // The receiver here is the row itself, so a tap anywhere on the row runs handler
                // in a coroutine, not just a tap on the value or arrow.
                if (handler != null) onClick(handler = handler)
                linearLayout {
                    textView {
                        // The framework text1 id lets code holding the row find the value TextView
                        // with findViewById and change it later.
                        id = android.R.id.text1
                        text = value
                    }
                    // The arrow is only shown for items that react to clicks
                    imageView(R.drawable.arrow_right_light) {
                        // INVISIBLE rather than GONE keeps the arrow's space, so value texts end
                        // at the same right edge whether or not the row is clickable.
                        visibility = handler?.let { View.VISIBLE } ?: View.INVISIBLE
                    }.lparams {
                        leftMargin = dimen(R.dimen.item_arrow_drawable_padding)
                        gravity = Gravity.CENTER_VERTICAL
                    }
                }.lparams {
                    centerVertically()
                    alignParentEnd()
                }
            }
        }

        /**
         * Row with a right-aligned switch whose checked state starts at initValue.
         */
        fun settingSwitchItem(
                title: String,
                @DrawableRes titleDrawable: Int? = 0,
                initValue: Boolean,
                handler: (suspend CoroutineScope.(CompoundButton?, Boolean) -> Unit)? = null): (_LinearLayout).() -> View {
            return settingBaseItem(title, titleDrawable) {
                switch {
                    // The initial state is set before the listener is attached, so applying
                    // initValue never calls handler.
                    isChecked = initValue
                    if (handler != null) onCheckedChange(handler = handler)
                }.lparams {
                    centerVertically()
                    alignParentEnd()
                }
            }
        }
    }
}
