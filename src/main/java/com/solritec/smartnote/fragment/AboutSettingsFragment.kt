/*
 * Builds the about screen in code with Anko. onCreateView hands two builder lambdas to
 * headContentLayout: a header with the logo and version text, and a content list of clickable
 * items. The content builder casts the host activity to SettingsActivity and reuses its item
 * builders, so the fragment must be attached to that activity when its view is created.
 * onActivityCreated then sets the window title.
 */
package com.solritec.smartnote.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.tencent.bugly.beta.Beta
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.FeedbackActivity
import com.solritec.smartnote.activity.NoteIntroductionActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.util.headContentLayout
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.toast

class AboutSettingsFragment : Fragment() {
  companion object {
    const val TAG = "AboutSettingsFragment"
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return UI { headContentLayout(headLayout, contentLayout) }.view
  }

  /**
   * The header centres the logo and places the fixed version text directly under it.
   */
  private val headLayout: _ConstraintLayout.() -> RelativeLayout = {
      relativeLayout {
        id = View.generateViewId()

        val logo = imageView {
          // The logo needs a generated id so that below(logo) has a real id to anchor to.
          id = View.generateViewId()
          imageResource = R.drawable.img_about_logo
        }.lparams(dip(131), dip(131)) {
          centerInParent()
        }

        textView("v1.7.7") {
          textColorResource = R.color.white
          textSize = 14f
        }.lparams {
          centerInParent()
          below(logo)
          topMargin = dip(15)
        }
      }
  }

  private val contentLayout: _ConstraintLayout.() -> LinearLayout = {
    verticalLayout {
      backgroundColorResource = R.color.background

      // The cast throws ClassCastException if the fragment is hosted by any activity other than
      // SettingsActivity.
      with(activity as SettingsActivity) {
        // each item builder returns a function that adds the item to the given layout
        sectionDivider()(this@verticalLayout)
        settingValueItem("使用说明", R.drawable.ic_help) { this@AboutSettingsFragment.startActivity<NoteIntroductionActivity>() }(this@verticalLayout)
        itemDivider()(this@verticalLayout)
        settingValueItem("建议与反馈", R.drawable.ic_feedback) {
          // Feedback is gated on login: a signed-out user only sees a toast, and no activity
          // opens.
          if (!AccountManager.isLogin()) this@AboutSettingsFragment.toast("请先登录再来进行反馈吧")
          else startActivity<FeedbackActivity>()
        }(this@verticalLayout)
        sectionDivider()(this@verticalLayout)
        // The update check is delegated to the Bugly Beta upgrade API.
        settingValueItem("版本更新", R.drawable.ic_update) { Beta.checkUpgrade() }(this@verticalLayout)
      }
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The safe call means no title is set if the fragment is already detached.
    activity?.title = "关于36记"
  }
}
