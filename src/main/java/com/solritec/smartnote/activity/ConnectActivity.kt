/*
 * Entry screen for the device-connection guide, which either forwards straight to TabActivity or
 * builds its own toolbar-and-fragment layout. A launcher start with the guide already skipped
 * routes to TabActivity, or to a relogin prompt when AccountManager reports a login is needed. Any
 * other start builds the views in initView and adds either the device-display or the guide
 * fragment. The relogin dialog is created lazily and cached, and its non-null cache is what lets
 * sticky login events, received only between onStart and onStop, close the activity.
 */
package com.solritec.smartnote.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.dialog.ReloginDialog
import com.solritec.smartnote.event.UserEvent
import com.solritec.smartnote.fragment.DisplayDeviceFragment
import com.solritec.smartnote.fragment.GuideStartFragment
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.support.widget.FragmentableActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dimenAttr
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView

/**
 * Actionable is implemented by delegation to a new ActionableToolbar created for each activity
 * instance.
 */
class ConnectActivity : FragmentableActivity(), Actionable by ActionableToolbar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a launcher start with skipGuide set skips the layout; first runs and any other
        // intent action build the views.
        if (intent.action == Intent.ACTION_MAIN && PreferenceUtils.skipGuide) {
            if (AccountManager.needLogin)
                // No layout is built on this path, so the activity stays bare behind the dialog
                // until the cancel button or a login event finishes it.
                reloginDialog.show()
            else
                startActivity<TabActivity>()
                    .also { finish() }
        } else
            initView()
    }

    /**
     * Stays null until reloginDialog is first read; onLoginStateChange treats null as "no relogin
     * prompt was shown".
     */
    private var _reloginDialog: ReloginDialog? = null
    /**
     * Each read returns the cached dialog, building and storing it on the first read only.
     */
    private val reloginDialog: ReloginDialog
        get() = _reloginDialog ?: ReloginDialog(this) {
            okButton.onClick {
                dismiss()
                // The activity is not finished here; a later LoginStateChange event reaches
                // onLoginStateChange, which opens TabActivity and finishes.
                AccountManager.login()
            }
            cancelButton.onClick {
                dismiss()
                startActivity<TabActivity>()
                (it!!.context as Activity).finish()
            }
        }.also { _reloginDialog = it }

    /**
     * Assigned only in initView, so calling setTitle before initView runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView

    private fun initView() {
        // In a FrameLayout later children draw on top, so the toolbar overlays the fragment
        // container.
        frameLayout {
            frameLayout {
                id = fragmentId
            }
            include<Toolbar>(R.layout.toolbar).also {
                actionableToolbar = it
            }
        }
        centerView = UI {
            textView {
                textColorResource = R.color.white
                textSize = 20f
                // Takes the title at build time; later changes arrive through the setTitle
                // override.
                text = title
            }.also {
                titleView = it
            }
        }.view
        leftView = UI {
            imageView {
                padding = dip(16)
                setImageResource(R.drawable.arrow_left_dark)
            }.onClick { onBackPressed() }
        }.view
        rightView = UI {
            frameLayout {
                padding = dip(16)
                textView("跳过") {
                    leftPadding = dip(5)
                    rightPadding = dip(5)
                    backgroundResource = R.drawable.round_rect_dulllight
                    textAppearance = R.style.TextAppearance_Instruction
                }
            }.onClick {
                ConfirmDialog(it!!.context) {
                    messageView.text = "确认跳过连接？"
                    instructionView.text = "可在设置页面连接设备"
                    okButton.onClick {
                        // Persisting the flag here makes the next launcher start skip this layout
                        // entirely.
                        PreferenceUtils.skipGuide = true
                        startActivity<TabActivity>()
                        finish()
                    }
                }.show()
            }
        }.view
        // Reaching initView with skipGuide already true means the start was not a launcher start,
        // so the device display is shown instead of the guide.
        if (PreferenceUtils.skipGuide)
            addFragment(DisplayDeviceFragment(), "DisplayDeviceFragment")
        else {
            addFragment(GuideStartFragment(), "GuideStartFragment")
        }
    }

    // Header below the action bar with a centered icon of the given size
    fun headLayout(iconRes: Int,
                   iconResWidth: Int, iconResHeight: Int): _ConstraintLayout.() -> View =
        {
            frameLayout {
                // A generated unique id lets ConstraintLayout constraints refer to this header.
                id = View.generateViewId()
                fitsSystemWindows = true

                // The top margin of one action-bar height keeps the icon centred in the area below
                // the bar.
                relativeLayout {
                    imageView {
                        Glide.with(this).load(iconRes).into(this)
                    }.lparams(iconResWidth, iconResHeight) { centerInParent() }
                }.lparams(matchParent, matchParent) { topMargin = context.dimenAttr(R.attr.actionBarSize) }
            }
        }

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so events arrive only while the activity is started; because the
        // subscription is sticky, the last UserEvent is delivered right after registering.
        EventBusUtils.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    /**
     * Delivered on the main thread, so the activity can be started and finished directly from the
     * handler.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUserEvent(event: UserEvent) {
        if (event is UserEvent.LoginStateChange)
            onLoginStateChange()
    }

    private fun onLoginStateChange() {
        // Only the launcher path that needed a login ever creates the dialog, so every other start
        // ignores login events.
        if (_reloginDialog == null) return
        if (!AccountManager.isLogin()) {
            Log.e("ConnectActivity", "TODO Open as anonymous")
            startActivity<TabActivity>()
        } else if (AccountManager.userInfo?.showid != _reloginDialog?.userInfo?.showid) {
            Log.e("ConnectActivity", "TODO Open as new user")
            startActivity<TabActivity>()
        } else {
            startActivity<TabActivity>()
        }
        finish()
    }
}
