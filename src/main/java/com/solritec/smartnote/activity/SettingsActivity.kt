/*
 * Hosts one settings screen, picked by an intent extra, and supplies Anko DSL builders for
 * composing setting rows. onCreate stacks a fragment container with id fragmentId under an
 * included toolbar, puts a back arrow and a title text into the toolbar's left and center views,
 * then adds the fragment named by EXTRA_FRAGMENT_TAG. The builder methods return extension lambdas
 * on _LinearLayout rather than views, so nothing is created until a caller invokes the lambda
 * inside its own linear layout. settingValueItem and settingSwitchItem both wrap settingBaseItem,
 * which lays out the icon and title and lets the caller add a right-aligned widget.
 */
package com.solritec.smartnote.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.solritec.smartnote.R
import com.solritec.smartnote.fragment.AboutSettingsFragment
import com.solritec.smartnote.fragment.HardwareSettingsFragment
import com.solritec.smartnote.fragment.SoftwareSettingsFragment
import com.solritec.support.widget.FragmentableActivity
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.UI
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.space
import org.jetbrains.anko.switch
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange
import org.jetbrains.anko.sdk25.coroutines.onClick

class SettingsActivity : FragmentableActivity(), Actionable by ActionableToolbar() {

  companion object {
    const val EXTRA_FRAGMENT_TAG = "fragment_tag"
  }

  /**
   * Assigned only in onCreate, so a setTitle call before that point throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var titleView: TextView

  // The title is shown in the toolbar's center view
  override fun setTitle(title: CharSequence?) = titleView.setText(title)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    frameLayout {
      frameLayout {
        id = fragmentId
      }

      // The container is added first, so in this FrameLayout the toolbar is drawn on top of the
      // fragment content; the result is stored through the ActionableToolbar delegate.
      actionableToolbar = include<Toolbar>(R.layout.toolbar) {}
    }

    leftView = UI {
      imageView {
        padding = dip(16)
        imageResource = R.drawable.arrow_left_dark
      }.onClick { onBackPressed() }
    }.view
    centerView = UI {
      // Starts with the activity's current title; later setTitle calls replace it.
      titleView = textView(title) {
        textColorResource = R.color.white
        textSize = 20F
      }
    }.view

    // The extra must exactly match one of the three class-name strings. For example,
    // "AboutSettingsFragment" adds an AboutSettingsFragment under that same tag, while a missing
    // extra or any other value throws, so the activity fails to start.
    val fragmentTag = intent.getStringExtra(EXTRA_FRAGMENT_TAG)
    when (fragmentTag) {
      "HardwareSettingsFragment" -> addFragment(HardwareSettingsFragment(), "HardwareSettingsFragment")
      "SoftwareSettingsFragment" -> addFragment(SoftwareSettingsFragment(), "SoftwareSettingsFragment")
      "AboutSettingsFragment" -> addFragment(AboutSettingsFragment(), "AboutSettingsFragment")
      else -> throw IllegalArgumentException("Unknown fragmentTag $fragmentTag")
    }
  }

  /**
   * Adds an empty Space as tall as setting_section_divider_height, to separate groups of rows.
   */
  fun sectionDivider(): _LinearLayout.() -> View = {
    space().lparams(width = matchParent, height = context.dimen(R.dimen.setting_section_divider_height))
  }

  /**
   * The margins are applied as given, in pixels; the defaults of 0 give a full-width line.
   */
  fun itemDivider(marginStart: Int = 0, marginEnd: Int = 0): _LinearLayout.() -> View = {
    view {
      backgroundColorResource = R.color.divider_dark
    }.lparams(width = matchParent, height = context.dimen(R.dimen.line_height)) {
      this.marginStart = marginStart
      this.marginEnd = marginEnd
    }
  }

  fun settingBaseItem(title: String, titleDrawable: Int?, layout: _RelativeLayout.() -> View): _LinearLayout.() -> RelativeLayout =
      {
        relativeLayout {
          backgroundColorResource = R.color.white
          leftPadding = context.dimen(R.dimen.setting_item_padding_horizontal)
          rightPadding = context.dimen(R.dimen.setting_item_padding_horizontal)

          textView(title) {
            compoundDrawablePadding = context.dip(14)
            // A null titleDrawable throws here, while the callers' default of 0 means no icon.
            setCompoundDrawablesWithIntrinsicBounds(titleDrawable!!, 0, 0, 0)
            textColorResource = R.color.text_color_dark
          }.lparams(width = wrapContent, height = wrapContent) { centerVertically() }

          // Runs with the RelativeLayout as receiver, so the caller's widget becomes a sibling of
          // the title and can align itself within the row.
          layout()

        }.lparams(width = matchParent, height = context.dimen(R.dimen.setting_item_height))
      }

  fun settingValueItem(title: String, titleDrawable: Int? = 0,
                       value: CharSequence? = null,
                       handler: (suspend CoroutineScope.(View?) -> Unit)? = null): _LinearLayout.() -> View {
    return settingBaseItem(title, titleDrawable) {
      // The listener is on the whole row, so a tap anywhere on it runs the handler.
      if (handler != null) onClick(handler = handler)

      linearLayout {
        // The text1 id lets code find this view later and update the shown value.
        textView(value) { id = android.R.id.text1 }

        imageView {
          // INVISIBLE rather than GONE keeps the arrow's width, so values in clickable and
          // non-clickable rows stay aligned.
          visibility = if (handler != null) View.VISIBLE else View.INVISIBLE
          imageResource = R.drawable.arrow_right_light
        }.lparams(width = wrapContent, height = wrapContent) {
          leftMargin = context.dimen(R.dimen.item_arrow_drawable_padding)
          gravity = Gravity.CENTER_VERTICAL
        }

      }.lparams(width = wrapContent, height = wrapContent) {
        centerVertically()
        alignParentEnd()
      }
    }
  }

  fun settingSwitchItem(title: String, titleDrawable: Int? = 0,
                        initValue: Boolean,
                        handler: (suspend CoroutineScope.(CompoundButton?, Boolean) -> Unit)? = null): _LinearLayout.() -> View {
    return settingBaseItem(title, titleDrawable) {
      switch {
        // The initial state is set before the listener is registered, so it does not trigger the
        // handler.
        isChecked = initValue
        if (handler != null) onCheckedChange(handler = handler)
      }.lparams(width = wrapContent, height = wrapContent) {
        centerVertically()
        alignParentEnd()
      }
    }
  }

}
