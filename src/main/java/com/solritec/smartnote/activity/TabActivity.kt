/*
 * Hosts four bottom tabs, swapping the matching fragment into one container, and reflects device
 * connection and memo-sync state on the floating button. onCreate opens a Realm, finds the views,
 * registers on the event bus and shows tab 0; onDestroy unregisters and closes the Realm. A tab
 * tap goes through onClick, which restyles the old tab, updates position, then shows and
 * highlights the new one. Three bus subscribers rewrite the button's icon, tint, enabled state,
 * click action and spin animation. editMode hides the button and the tab bar together.
 */
package com.solritec.smartnote.activity

import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout

import com.github.ikidou.fragmentBackHandler.BackHandlerHelper
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.R
import com.solritec.smartnote.event.DeviceStateEvent
import com.solritec.smartnote.event.MemoSyncEvent
import com.solritec.smartnote.event.MemoSyncStatus
import com.solritec.smartnote.fragment.BbsFragment
import com.solritec.smartnote.fragment.NoteBrowseFragment
import com.solritec.smartnote.fragment.NotebookBrowseFragment
import com.solritec.smartnote.fragment.SettingsFragment
import com.solritec.smartnote.util.EventBusUtils

import io.realm.Realm

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.activity_tab.*

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.sdk25.coroutines.onClick

private const val TAG = "TabActivity"

/**
 * The activity is the click listener for all four tab views, and tab index i always maps to
 * fragmentArray[i], which is built once at construction, with BbsFragment given this activity.
 */
class TabActivity : AppCompatActivity(), View.OnClickListener {
    //底部tab布局
    private lateinit var bottomView: LinearLayout
    //闪念笔记
    private lateinit var fab: FloatingActionButton
    //当前页位置
    private var position = 0
    /**
     * Opened in onCreate and closed in onDestroy; outside that span this public instance is either
     * unassigned or closed.
     */
    lateinit var realm: Realm
    //碎片数组
    private var fragmentArray: Array<Fragment> = arrayOf(NoteBrowseFragment(), NotebookBrowseFragment()
            , BbsFragment(this), SettingsFragment())

    /**
     * true hides the compose button and the tab bar, false shows them. The observer reads fab and
     * bottomView, so editMode must not be set before onCreate assigns them, or the lateinit access
     * throws.
     */
    var editMode by Delegates.observable(false) { property, oldValue, newValue ->
        fab.visibility = if (newValue) View.GONE else View.VISIBLE
        bottomView.visibility = if (newValue) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onDestroy closes this same instance after unregistering from the bus.
        realm = Realm.getDefaultInstance()
        //设置布局
        setContentView(R.layout.activity_tab)
        bottomView = findViewById(R.id.tabs)
        fab = findViewById(R.id.fab)
        // Registration comes after fab is found because sticky events already posted are delivered
        // during register, and those subscribers touch fab.
        EventBusUtils.register(this)
        // 初始化首页（0）的Fragment
        showFragment(0)
        //设置监听事件
        tv_tab_1.setOnClickListener(this)
        tv_tab_2.setOnClickListener(this)
        tv_tab_3.setOnClickListener(this)
        tv_tab_4.setOnClickListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register in onCreate, so bus events stop reaching this activity's views
        // once it is destroyed.
        EventBusUtils.unregister(this)
        realm.close()
    }

    /**
     * v is forced non-null. Example: with tab 0 shown, tapping tv_tab_3 gives index 2, so tab 0 is
     * restyled as released, position becomes 2 and fragment 2 replaces the current one. Tapping
     * tv_tab_1 again only returns. Any other id leaves index at 0.
     */
    override fun onClick(v: View?) {
        //获取当前页位置，默认为首页
        var index = 0
        //判断点击事件
        when (v!!.id) {
            R.id.tv_tab_1 -> {
                index = 0
            }
            R.id.tv_tab_2 -> {
                index = 1
            }
            R.id.tv_tab_3 -> {
                index = 2
            }
            R.id.tv_tab_4 -> {
                index = 3
            }
        }
        //如果选择的是原来的页面，就不再切换页面
        if (index == position) {
            return
        } else {
            //否则就切换到新的页面
            onTabUnselected(position)
            // position changes between the two calls: onTabUnselected needs the old index,
            // onTabSelected the new one.
            position = index
            onTabSelected(position)
        }
    }

    //设备连接状态改变
    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
        Log.d(TAG, "onStatusChange $event ${event.status}")
        // The default thread mode runs this on the posting thread, so each branch moves its view
        // changes onto the UI thread.
        when (event.status) {
            is NotepadManagerStatus.Connected -> {
                runOnUiThread {
                    fab.isEnabled = true
                    fab.imageResource = R.drawable.ic_compose_paper
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))
                    // Each Connected event sets a fresh click listener, so the latest status
                    // decides whether a tap opens PaperActivity with 0L or ConnectActivity.
                    fab.onClick {
                        PaperActivity.editPaper(it!!.context, 0L)
                    }
                }
            }
            is NotepadManagerStatus.Connecting, NotepadManagerStatus.AwaitConfirm -> {
                runOnUiThread {
                    fab.isEnabled = false
                    fab.imageResource = R.drawable.ic_connectting
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary))

                }
            }
            is NotepadManagerStatus.Disconnected -> {
                runOnUiThread {
                    fab.isEnabled = true
                    fab.imageResource = R.drawable.ic_compose_paper
                    // Disconnected keeps the button tappable but dims its tint, and sends a tap to
                    // ConnectActivity.
                    fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.dim_color_dark))
                    fab.onClick {
                        startActivity<ConnectActivity>()
                    }
                }
            }
        }
    }

    /**
     * Any status other than Synced disables the button. This and onStatusChange both set
     * isEnabled, so whichever event arrives last decides it.
     */
    @Subscribe
    fun onEvent(event: MemoSyncEvent) {
        runOnUiThread {
            fab.isEnabled = event.status is MemoSyncStatus.Synced
        }
    }

    /**
     * One instance is reused for every sync; with repeatCount -1 it keeps spinning until
     * clearAnimation runs in the stop branch.
     */
    private var rotateAnimation =
        // 定义一个旋转动画，从0度顺时针旋转到360度
        // 参数1：fromDegrees起始角度
        // 参数2：toDegrees到达的目标角度
        // 参数3：pivotXType，x轴的伸缩模式，以自身为参照
        // 参数4：0.5: pivotXValue，视伸缩模式节点x坐标，0.5，以自身这个控件的一半长度为x轴
        // 参数5：pivotYType 同x
        // 参数6：0.5: pivotYValue 同x
        RotateAnimation(0F, 360F, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
                RotateAnimation.RELATIVE_TO_SELF, 0.5F).apply {
            /**
             * 设置展示时长。
             */
            duration = 1000
            /**
             * 动画执行完后是否停留在执行完的状态。
             */
            fillAfter = true
            // 设置重复模式为从头开始
            repeatMode = Animation.RESTART
            // 设置动画的插补器
            interpolator = LinearInterpolator()
            // 值为int，-1表示一直重复
            repeatCount = -1
        }

    /**
     * Unlike the other subscribers, this one changes fab directly without runOnUiThread, so it
     * must be delivered on the main thread. Being sticky, it can also run during register in
     * onCreate.
     */
    @Subscribe(sticky = true)
    fun onStickyEvent(stateEvent: DeviceStateEvent) {
        // Any other device state leaves the button as it is.
        when (stateEvent) {
            DeviceStateEvent.MemoSyncStart -> {
                fab.isEnabled = false
                fab.setImageResource(R.drawable.ic_connectting)
                fab.startAnimation(rotateAnimation)
            }
            DeviceStateEvent.MemoSyncStop -> {
                fab.isEnabled = true
                fab.clearAnimation()
                fab.imageResource = R.drawable.ic_compose_paper
            }
            else -> {}
        }
    }

    //显示Fragment
    private fun showFragment(i: Int) {
        //获取Fragment实例
        val fragment = getFragment(i)
        //获取Tag
        val tag = fragment.javaClass.name
        //替换或添加Fragement
        replaceFragment(fragment, tag, false)
    }

    //替换或添加
    private fun replaceFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true) {
        // replace removes whatever fragment is in fl_fragment and tags the new one with its class
        // name. showFragment passes false, so tab switches never go on the back stack and Back
        // does not step through earlier tabs.
        val transaction = supportFragmentManager!!.beginTransaction().replace(R.id.fl_fragment, fragment, tag)
        if (addToBackStack) {
            transaction.addToBackStack(tag)
        }
        //允许在状态保存后提交，避免抛异常
        transaction.commitAllowingStateLoss()
    }

    //获取fragment
    private fun getFragment(i: Int): Fragment {
        //从fragment数组中获取指定值的fragment
        val fragment = fragmentArray[i]
        //如果fragment不为空就返回
        if (fragment != null) {
            //调试
            Log.d(TAG, "fragment not empty index: " + i)
            // Each tab reuses the same pre-built instance across switches, and an index outside
            // 0..3 throws ArrayIndexOutOfBoundsException.
            return fragment
        }
        //如果fragment为空就创建并存储到数组中
        when (i) {
            0 -> {
                fragmentArray[0] = NoteBrowseFragment()
            }
            1 -> {
                fragmentArray[1] = NotebookBrowseFragment()
            }
            2 -> {
                fragmentArray[2] = BbsFragment(this)
            }
            3 -> {
                fragmentArray[3] = SettingsFragment()
            }
        }
        return fragment
    }

    /**
     * 当Tab未被选中
     */
    private fun onTabUnselected(position: Int) {
        //获取要更改的控件值，默认为tab_1
        var view = tv_tab_1
        // The defaults match tab 0, so a position outside 0..3 restyles the first tab. Only the
        // top drawable is swapped; the left, right and bottom drawables are read from the view and
        // passed back unchanged.
        var drawableTop = R.mipmap.ic_tab_home_release
        when (position) {
            0 -> {
                view = tv_tab_1
                drawableTop = R.mipmap.ic_tab_home_release
            }
            1 -> {
                view = tv_tab_2
                drawableTop = R.mipmap.ic_tab_notebook_release
            }
            2 -> {
                view = tv_tab_3
                drawableTop = R.mipmap.ic_tab_discovery_release
            }
            3 -> {
                view = tv_tab_4
                drawableTop = R.mipmap.ic_tab_user_release
            }
        }
        //设置顶部图片
        view.setCompoundDrawablesWithIntrinsicBounds(view.compoundDrawables[0],
                ContextCompat.getDrawable(this, drawableTop), view.compoundDrawables[2], view.compoundDrawables[3])
        //设置字体颜色
        view.textColorResource = R.color.black
    }

    /**
     * 当Tab被选中
     */
    private fun onTabSelected(position: Int) {
        //显示Fragment
        showFragment(position)
        //获取要更改的控件值，默认为tab_1
        var view = tv_tab_1
        // Uses the same tab-to-view mapping as onTabUnselected, but with the pressed icons and the
        // primary color. The fragment has already been replaced before the tab is restyled.
        var drawableTop = R.mipmap.ic_tab_home_press
        when (position) {
            0 -> {
                view = tv_tab_1
                drawableTop = R.mipmap.ic_tab_home_press
            }
            1 -> {
                view = tv_tab_2
                drawableTop = R.mipmap.ic_tab_notebook_press
            }
            2 -> {
                view = tv_tab_3
                drawableTop = R.mipmap.ic_tab_discovery_press
            }
            3 -> {
                view = tv_tab_4
                drawableTop = R.mipmap.ic_tab_user_press
            }
        }
        //设置顶部图片
        view.setCompoundDrawablesWithIntrinsicBounds(view.compoundDrawables[0],
                ContextCompat.getDrawable(this, drawableTop), view.compoundDrawables[2], view.compoundDrawables[3])
        //设置字体颜色
        view.textColorResource = R.color.colorPrimary
    }

    override fun onBackPressed() {
        // BackHandlerHelper is asked first so a fragment can consume Back; the default behavior
        // runs only when none does.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed()
        }
    }


}
