/*
 * Shows a shared paper full screen with a toolbar overlay and a bottom bar, and hosts a
 * SharePaperViewFragment in the container that initView builds. paperLayout gives callers a
 * builder that wraps their content in a zoomable, centred page. bottomLayout replaces the bottom
 * bar's contents. A single tap on the page shows or hides the toolbar and bottom bar together, and
 * a double tap switches the zoom. bottomActionBar is shared by all of these, so initView must run
 * before either builder is used.
 */
package com.solritec.javalibrary.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.otaliastudios.zoom.ZoomApi
import com.otaliastudios.zoom.ZoomLayout
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.javalibrary.fragment.SharePaperViewFragment
import com.solritec.smartnote.R
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.support.widget.FragmentableActivity
import com.solritec.support.widget.toggleActonBar

import org.jetbrains.anko.UI
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.include
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.appcompat.v7.navigationIconResource

class SharePaperActivity : FragmentableActivity() {

    companion object {
        /**
         * The paper travels in the intent extras through SharedPaper.setExtras, so the started
         * activity can read it back from its intent.
         */
        fun viewPaper(context: Context, sharedPaper: SharedPaper) {
            context.startActivity(Intent(context, SharePaperActivity::class.java).apply {
                SharedPaper.setExtras(this, sharedPaper)
                Log.i("devnote", "start SharePaperActivity, " + sharedPaper.toString())
            })
        }
    }

    /**
     * initView sets this to the bottom frame, and bottomLayout later reassigns it to the linear
     * layout it builds; reading it before initView throws because it is lateinit.
     */
    lateinit var bottomActionBar: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the fragment is added so that the container whose id is fragmentId already
        // exists.
        initView()
        SharePaperViewFragment().apply {
            addFragment(this, "SharePaperViewFragment")
        }
    }

    private fun initView() {
        window.decorView.apply {
            // Lets content draw under the status bar, while the toolbar frame's fitsSystemWindows
            // pads only that frame.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Children stack in order: the fragment container at the back, the toolbar above it, and
        // the bottom bar drawn last, on top.
        frameLayout {
            frameLayout {
                id = fragmentId
            }
            frameLayout {
                fitsSystemWindows = true
                include<Toolbar>(R.layout.toolbar) {}.apply {
                    setSupportActionBar(this)
                    backgroundColorResource = R.color.colorPrimary
                    setTitleTextColor(resources.getColor(R.color.text_color_light))
                    setSubtitleTextColor(resources.getColor(R.color.text_color_light))
                    navigationIconResource = R.drawable.arrow_left_dark
                    setNavigationOnClickListener { onBackPressed() }
                }
            }
            this@SharePaperActivity.bottomActionBar = frameLayout { }.apply {
                layoutParams = FrameLayout.LayoutParams(matchParent, wrapContent, Gravity.BOTTOM)
            }
        }
    }

    /**
     * Returns a builder rather than a view so it can run inside a caller's _FrameLayout; it yields
     * the inner page frame, not the ZoomLayout.
     */
    fun paperLayout(init: _FrameLayout.() -> Unit): _FrameLayout.() -> View = {
        lateinit var paperView: View
        ankoView({ ZoomLayout(it) }, 0) {
            // Zoom stays between 1x and 2.5x, and the double-tap target of 2x lies inside that
            // range.
            setMinZoom(1.0f, ZoomApi.TYPE_ZOOM)
            setMaxZoom(2.5f, ZoomApi.TYPE_ZOOM)
            setOverScrollHorizontal(false)
            setOverScrollVertical(false)
            // Takes whatever bottomActionBar holds at the moment the builder runs.
            val detector = ZoomGestureDetector(this, bottomActionBar)
            relativeLayout {
                // The page is sized by IInkUtils and centred in a screen-sized layout, so at 1x it
                // sits in the middle of the screen.
                paperView = frameLayout {
                    leftPadding = IInkUtils.paperLeftPadding
                    topPadding = IInkUtils.paperTopPadding
                    init()
                }.lparams(IInkUtils.paperViewWidth, IInkUtils.paperViewHeight) {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
                // The detector's return value decides whether this layout consumes the touch
                // stream.
                setOnTouchListener { _, event ->
                    detector.onTouchEvent(event)
                }
            }.layoutParams = FrameLayout.LayoutParams(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        }
        paperView
    }

    fun bottomLayout(init: _LinearLayout.() -> Unit) {
        // 移除底部所有子控件
        bottomActionBar.removeAllViews()
        // 添加底部子控件
        bottomActionBar.addView(UI {
            linearLayout {
                // This is assigned before init runs, so code inside init already sees the new
                // linear layout as bottomActionBar.
                this@SharePaperActivity.bottomActionBar = this
                leftPadding = dip(10)
                rightPadding = dip(10)
                backgroundColorResource = R.color.background
                init()
            }
        }.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    class ZoomGestureDetector(private val zoomLayout: ZoomLayout, private val bottomActionBar: ViewGroup) :
            GestureDetector.SimpleOnGestureListener() {

        private val gestureDetector = GestureDetector(zoomLayout.context, this)

        fun onTouchEvent(event: MotionEvent?) = gestureDetector.onTouchEvent(event)

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // This cast relies on the ZoomLayout having been created with the activity as its
            // context.
            val activity = zoomLayout.context as AppCompatActivity
            activity.toggleActonBar()
            // The state is read after the toggle, so a showing toolbar means a visible bar and the
            // normal background, and a hidden toolbar means no bar and black.
            val visibility = activity.supportActionBar?.isShowing == true
            bottomActionBar.visibility = if (visibility) View.VISIBLE else View.GONE
            zoomLayout.backgroundColorResource = if (visibility) R.color.background else android.R.color.black
            return true
        }

        /**
         * Claiming onDown keeps GestureDetector delivering the later tap and double-tap callbacks.
         */
        override fun onDown(e: MotionEvent) = true

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            // For example, a zoom of 1.4 goes to 2.0, while a zoom of 2.0 or 2.5 returns to 1.0.
            zoomLayout.zoomTo(if (zoomLayout.zoom < 2.0f) 2.0f else 1.0f, true)
            return true
        }
    }
}
