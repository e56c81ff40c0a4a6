/*
 * Hosts one paper in either an editing or a viewing fragment, picked in onCreate from the intent
 * action that the companion helpers set next to the paper key stored under "createTime". onCreate
 * builds the view tree before adding a fragment, which creates bottomActionBar for paperLayout and
 * bottomLayout to use. paperLayout returns a builder that wraps given content in a fixed-size page
 * inside a zoomable, screen-sized area. bottomLayout fills the bottom bar. A single tap on the
 * page toggles the toolbar and the bottom bar together, and a double tap switches between two zoom
 * levels.
 */
package com.solritec.smartnote.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.otaliastudios.zoom.ZoomLayout
import com.solritec.smartnote.R
import com.solritec.smartnote.fragment.PaperComposeFragment
import com.solritec.smartnote.fragment.PaperViewFragment
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.support.widget.FragmentableActivity
import com.solritec.support.widget.toggleActonBar

import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.include
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.appcompat.v7.navigationIconResource
import org.jetbrains.anko.custom.ankoView

class PaperActivity : FragmentableActivity() {

    companion object {
        /**
         * Both helpers put the key under the extra "createTime". Only the action differs, and
         * onCreate reads that action to choose the fragment.
         */
        fun viewPaper(context: Context, paperKey: Long) {
            context.startActivity(context.intentFor<PaperActivity>("createTime" to paperKey)
                    .setAction(Intent.ACTION_VIEW))
        }

        fun editPaper(context: Context, paperKey: Long) {
            context.startActivity(context.intentFor<PaperActivity>("createTime" to paperKey)
                    .setAction(Intent.ACTION_EDIT))
        }
    }

    /**
     * Created in initView, then replaced by the inner row in bottomLayout. A ZoomGestureDetector
     * keeps whichever view this field held when paperLayout ran.
     */
    lateinit var bottomActionBar: ViewGroup

    /**
     * Forwards touch events from the page to a GestureDetector that calls back into this same
     * listener.
     */
    class ZoomGestureDetector(private val zoomLayout: ZoomLayout, private val bottomActionBar: ViewGroup) : GestureDetector.SimpleOnGestureListener() {
        private val gestureDetector: GestureDetector = GestureDetector(zoomLayout.context, this)

        fun onTouchEvent(event: MotionEvent?): Boolean {
            return gestureDetector.onTouchEvent(event)
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The ZoomLayout's context must be the AppCompatActivity, otherwise this cast throws.
            val activity = zoomLayout.context as AppCompatActivity
            activity.toggleActonBar()
            // Visibility is read after the toggle, so the bottom bar and background follow the
            // toolbar's new state. When it is shown the page gets the normal background, and when
            // it is hidden the background is black.
            val showing = activity.supportActionBar?.isShowing ?: false
            bottomActionBar.visibility = if (showing) View.VISIBLE else View.GONE
            zoomLayout.backgroundColorResource = if (showing) R.color.background else android.R.color.black
            return true
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            // 双击切换缩放状态
            zoomLayout.zoomTo(if (zoomLayout.zoom < 2f) 2f else 1f, true)
            return true
        }

        /**
         * Returning true on down lets the touch listener claim the gesture. Later move and up
         * events then still arrive, so taps and double taps can be detected.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initView()

        // Any other action, including none, opens the read-only view fragment.
        if (intent.action == Intent.ACTION_EDIT) {
            addFragment(PaperComposeFragment(), "PaperComposeFragment")
        } else {
            addFragment(PaperViewFragment(), "PaperViewFragment")
        }
    }

    private fun initView() {
        // Lets content draw behind the status bar. The toolbar's container below sets
        // fitsSystemWindows so that only the toolbar is padded clear of it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        frameLayout {
            frameLayout {
                id = fragmentId
            }

            frameLayout {
                fitsSystemWindows = true
                include<Toolbar>(R.layout.toolbar) {
                    setSupportActionBar(this)
                    backgroundColorResource = R.color.colorPrimary
                    setTitleTextColor(resources.getColor(R.color.text_color_light))
                    setSubtitleTextColor(resources.getColor(R.color.text_color_light))
                    navigationIconResource = R.drawable.arrow_left_dark
                    setNavigationOnClickListener { onBackPressed() }
                }
            }

            // Starts empty and is pinned to the bottom over the fragment area.
            bottomActionBar = frameLayout {
            }.lparams(width = matchParent, height = wrapContent, gravity = Gravity.BOTTOM)

        }
    }

    /**
     * Returns a builder instead of views, so the caller runs it inside its own _FrameLayout. The
     * builder yields the centred paper frame, not the ZoomLayout.
     */
    fun paperLayout(init: _FrameLayout.() -> Unit): _FrameLayout.() -> View {
        return {
            lateinit var paperView: View
            ankoView({ ZoomLayout(it) }, theme = 0) {
                // Do NOT allow overscroll
                setMinZoom(1f, 0) // Minimum zoom level.
                setMaxZoom(2.5F, 0) // Maximum zoom level.
                setOverScrollHorizontal(false) // If false, touch events that would scroll the content on the horizontal axis will be ignored.
                setOverScrollVertical(false) // If false, touch events that would scroll the content on the vertical axis will be ignored.

                // Captures bottomActionBar at this moment, so initView must already have run.
                val zoomGestureDetector = ZoomGestureDetector(this, bottomActionBar)

                relativeLayout {
                    frameLayout {
                        backgroundColorResource = R.color.background
                        IInkUtils.paperLeftPadding.let { leftPadding = it }
                        IInkUtils.paperTopPadding.let { topPadding = it }

                        this.init()
                    }.lparams(width = IInkUtils.paperViewWidth, height = IInkUtils.paperViewHeight) {
                        centerInParent()
                    }.run {
                        paperView = this
                    }

                    // The detector's result becomes the listener's result, which decides whether
                    // the event is consumed.
                    setOnTouchListener { _, event ->
                        zoomGestureDetector.onTouchEvent(event)
                    }
                }.lparams(width = resources.displayMetrics.widthPixels, height = resources.displayMetrics.heightPixels)
            }

            paperView
        }
    }

    fun bottomLayout(init: _LinearLayout.() -> Unit) {
        bottomActionBar.removeAllViews()
        // AnkoContextImpl with setContentView false builds the row without replacing the
        // activity's content. The row is then added with full width and wrapped height.
        bottomActionBar.addView(AnkoContextImpl(this, this, false).apply {
            linearLayout {
                bottomActionBar = this
                leftPadding = dip(10)
                rightPadding = dip(10)
                backgroundColorResource = R.color.background
                this.init()
            }
        }.view, ViewGroup.LayoutParams(matchParent, wrapContent))
    }

}
