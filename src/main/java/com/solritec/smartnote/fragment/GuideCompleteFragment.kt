/*
 * Builds the final guide screen in code with Anko and headContentCardLayout, which receives three
 * builders. The first is an empty view, the second a frame holding the start button, and the third
 * a column of images and a status text spaced by equal weights. The button stores skipGuide, opens
 * TabActivity and finishes the host. onActivityCreated retitles the host and hides its two side
 * views.
 */
package com.solritec.smartnote.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.headContentCardLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.space
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

/**
 * Last guide screen, shown once the notepad is connected; it must be hosted by ConnectActivity.
 * Its button ends the guide for good and opens TabActivity.
 */
class GuideCompleteFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return UI {
            headContentCardLayout({
                view {
                    // generateViewId gives each built view an id that won't clash with resource
                    // ids.
                    id = View.generateViewId()
                }
            }, {
                frameLayout {
                    id = View.generateViewId()
                    textView("开始使用") {
                        backgroundResource = R.drawable.round_rect_stroke_primary
                        textSizeDimen = R.dimen.text_size_secondary
                        textColorResource = R.color.colorPrimary
                        gravity = Gravity.CENTER
                        // Anko's coroutine onClick runs this handler as a coroutine on the UI
                        // thread.
                        onClick {
                            // Later launcher starts skip the guide.
                            PreferenceUtils.skipGuide = true
                            startActivity<TabActivity>()
                            // Finishing the host after starting TabActivity means back doesn't
                            // return to the guide. If the fragment has detached, activity is null
                            // and nothing is finished.
                            activity?.finish()
                        }
                    }.lparams(wrapContent, wrapContent, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM) {
                        // dip converts to pixels for the screen density, so 40 dp is 80 px at
                        // density 2.
                        bottomMargin = dip(40)
                    }
                }
            }, {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The five weighted spaces split the column's leftover height evenly. For
                    // example, 500 px left over gives each space 100 px, between the images and
                    // the text.
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    imageView(R.drawable.img_notepad)
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    // These two images get fixed dp sizes.
                    imageView(R.drawable.img_connected_vertical).lparams(width = dip(6), height = dip(72))
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    imageView(R.drawable.img_connected_ok).lparams(width = dip(22), height = dip(16))
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    textView("智能笔记本已连接\n在笔记本上书写即可开始记录") {
                        textColorResource = R.color.text_color_dark
                        textSizeDimen = R.dimen.text_size_secondary
                        gravity = Gravity.CENTER
                    }
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                }
            })
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as ConnectActivity).apply {
            title = "连接成功"
            leftView?.visibility = View.GONE
            rightView?.visibility = View.GONE
        }
    }

    companion object {
        const val TAG = "GuideCompleteFragment"
    }
}
