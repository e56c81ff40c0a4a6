/*
 * Builds a guide start screen in code with the Anko DSL and hands it to the host activity, which
 * must be a ConnectActivity because both the tap handler and onActivityCreated cast to it.
 * onCreateView passes three builder lambdas to headContentCardLayout, in this order: an empty
 * view, a frame holding a tappable text, and a centred column of images and text. Tapping the text
 * asks the host to show DisplayDeviceFragment. onActivityCreated then sets the host's title and
 * toggles its left and right views.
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
import com.solritec.smartnote.util.headContentCardLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.space
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class GuideStartFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // UI builds the views inside an Anko context for this fragment, and .view returns the root
        // that headContentCardLayout produced.
        return UI {
            headContentCardLayout({
                // Empty head view, only given an id
                view {
                    // generateViewId returns an id not yet handed out at runtime, so this view and
                    // the frame below never clash with resource ids.
                    id = View.generateViewId()
                }
            }, {
                frameLayout {
                    id = View.generateViewId()
                    textView("搜索设备") {
                        backgroundResource = R.drawable.round_rect_stroke_primary
                        textSizeDimen = R.dimen.text_size_secondary
                        textColorResource = R.color.colorPrimary
                        gravity = Gravity.CENTER
                        // The cast throws if the fragment is attached to any other activity; the
                        // tag string matches the new fragment's class name.
                        onClick { (activity as ConnectActivity).replaceFragment(DisplayDeviceFragment(), "DisplayDeviceFragment", false) }
                    }.lparams(wrapContent, wrapContent, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM) {
                        // The frame's gravity pins the text to the bottom centre, and this margin
                        // lifts it 40dp above the bottom edge.
                        bottomMargin = dip(40)
                    }
                }
            }, {
                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Five spaces with equal weight split the leftover column height evenly, so
                    // 100dp of spare height gives 20dp to each gap.
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    imageView(R.drawable.img_notepad)
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    imageView(R.drawable.img_line_vertical).lparams(width = dip(6), height = dip(72))
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    imageView(R.drawable.img_open_ble).lparams(width = dip(43), height = dip(76))
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                    textView("开启智能笔记本\n请确定手机蓝牙已开启") {
                        textColorResource = R.color.text_color_dark
                        textSizeDimen = R.dimen.text_size_secondary
                        gravity = Gravity.CENTER
                    }
                    space().lparams(width = matchParent, height = 0, weight = 1f)
                }
            })
        }.view
    }

    /**
     * This runs after the host activity exists, so the cast and the title change happen on an
     * attached activity; the safe calls skip leftView or rightView when either is null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as ConnectActivity).apply {
            title = "搜索智能笔记本"
            leftView?.visibility = View.GONE
            rightView?.visibility = View.VISIBLE
        }
    }

    companion object {
        const val TAG = "GuideStartFragment"
    }
}
