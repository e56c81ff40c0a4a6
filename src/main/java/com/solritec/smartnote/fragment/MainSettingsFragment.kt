/*
 * Builds the settings screen in code with the Anko DSL: a head with the avatar, a login prompt and
 * the nickname, a list of setting rows built by SettingsActivity helpers, and a logout text pinned
 * to the bottom. Login state is read from AccountManager in onActivityCreated, and read again
 * whenever a UserEvent.LoginStateChange arrives. Each onStart registers with EventBus and requests
 * battery info, which comes back as a DeviceEvent that fills the hardware row. Events update the
 * views only between onStart and onStop.
 */
package com.solritec.smartnote.fragment

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.event.DeviceEvent
import com.solritec.smartnote.event.UserEvent
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.getRoundedDrawable
import com.solritec.smartnote.util.headContentLayout

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.support.v4.startActivity

class MainSettingsFragment : Fragment() {

    companion object {
        const val TAG = "MainSettingsFragment"
    }

    private lateinit var instruction: TextView

    private lateinit var avatarLogin: ImageView

    private lateinit var name: TextView

    /**
     * Value TextView inside the hardware row, found through android.R.id.text1; the battery
     * handler writes the device name and charge here.
     */
    internal lateinit var hardValue: TextView

    /**
     * Shown only while a user is logged in; onLoginStateChange switches it.
     */
    internal lateinit var logout: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return with(UI {
            frameLayout {
                headContentLayout(headLayout, contentLayout)

                // It is added after the head and content, so the FrameLayout draws it on top of
                // them, at the bottom centre.
                logout = textView("注销账号") {
                    textAppearance = R.style.TextAppearance_Secondary
                    onClick { logoutDialog.show() }
                }.lparams {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    bottomMargin = dip(25)
                }
            }
        }) { view }
    }

    /**
     * Lazy, so activity!! is read only on the first logout click, when the fragment is attached;
     * the same dialog is then reused for later clicks.
     */
    private val logoutDialog: AlertDialog by lazy {
        activity!!.alert("确定退出么？") {
            positiveButton(android.R.string.ok) { AccountManager.logout() }
            negativeButton(android.R.string.cancel) { it.dismiss() }
        }.build()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = "设置"
        // The views exist by now because onCreateView has already run, so the first state is drawn
        // before any event arrives.
        onLoginStateChange()
    }

    override fun onStart() {
        super.onStart()
        // UserEvent is subscribed as sticky, so the last posted login event is delivered as soon
        // as the fragment registers and the header is refreshed again.
        EventBusUtils.register(this)
        NotepadManager.getBatteryInfo()
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceEvent(event: DeviceEvent) {
        when (event) {
            is DeviceEvent.BatteryInfoEvent -> {
                // Example: a device named "Pen" at 85% gives "Pen    85%". deviceNameLen is 3 and
                // percentLen is 3, so the span covers indexes 7 to 10, which is "85%". The +4
                // offset must match the four spaces in this template. A connected device with a
                // non-null name is assumed here, or !! throws.
                val content = "${NotepadManager.connectedDevice!!.name}    ${event.batteryInfo.percent}%"
                val spannableString = SpannableString(content)
                val deviceNameLen = NotepadManager.connectedDevice!!.name!!.length
                val percentLen = (event.batteryInfo.percent.toString() + "%").length// 百分比
                // Any charge above 20 is coloured blue; 20 and below get the warning colour.
                val c = Color.parseColor(if (event.batteryInfo.percent > 20) "#5383C3" else "#ee6c4d")
                spannableString.setSpan(ForegroundColorSpan(c), deviceNameLen + 4, deviceNameLen + 4 + percentLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                hardValue.text = spannableString
            }
            else -> {}
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUserEvent(event: UserEvent) {
        when (event) {
            is UserEvent.LoginStateChange -> onLoginStateChange()
        }
    }

    private fun onLoginStateChange() {
        // Logged in: the avatar is loaded with Glide as a 95dp circle, falling back to the rounded
        // default drawable when the avatar URL is null or empty.
        if (AccountManager.userInfo != null) {
            val defaultIcon = activity?.getRoundedDrawable(R.drawable.img_avatar_default)
            val requestOptions = RequestOptions()
                    .override(activity!!.dip(95), activity!!.dip(95))
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            val avatar = AccountManager.userInfo?.avatar
            if (avatar.isNullOrEmpty()) {
                Glide.with(avatarLogin).load(defaultIcon).apply(requestOptions).into(avatarLogin)
            } else {
                Glide.with(avatarLogin).load(AccountManager.userInfo?.avatar).apply(requestOptions).into(avatarLogin)
            }
            // Logged in: the avatar click does nothing
            avatarLogin.onClick { }
            // The empty click handler above replaces the login handler that was set while logged
            // out.
            logout.visibility = View.VISIBLE
        } else {
            // Logged out: the login image is shown and a tap starts AccountManager.login().
            avatarLogin.imageResource = R.drawable.img_login_wechat
            avatarLogin.onClick { AccountManager.login() }
            logout.visibility = View.GONE
        }
        // instruction and name share the same spot under the avatar, so only one of them is
        // visible at a time.
        instruction.visibility = if (AccountManager.userInfo != null) View.GONE else View.VISIBLE
        name.apply {
            visibility = if (AccountManager.userInfo != null) View.VISIBLE else View.GONE
            text = AccountManager.userInfo?.nickname
            // The gender icon goes at the end of the name; 0 clears it for unknown genders.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, when (AccountManager.userInfo?.gender) {
                UserInfo.GENDER_MALE -> R.drawable.ic_gender_male
                UserInfo.GENDER_FEMALE -> R.drawable.ic_gender_female
                else -> 0
            }, 0)
        }
    }

    internal val headLayout: _ConstraintLayout.() -> View = {
        relativeLayout {
            // Generated ids are needed because RelativeLayout rules such as below(avatarLogin)
            // refer to views by id.
            id = View.generateViewId()

            avatarLogin = imageView {
                id = View.generateViewId()
                backgroundResource = R.drawable.circle_solid_white
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }.lparams(context.dip(100), context.dip(100)) {
                centerInParent()
            }

            instruction = textView("微信登录") {
                textColorResource = R.color.white
                textSize = 18f
            }.lparams {
                centerInParent()
                below(avatarLogin)
                topMargin = context.dip(15)
            }

            name = textView {
                textColorResource = R.color.white
                textSize = 19f
                compoundDrawablePadding = context.dip(3)
            }.lparams {
                centerInParent()
                below(avatarLogin)
                topMargin = context.dip(6)
            }
        }
    }

    internal val contentLayout: _ConstraintLayout.() -> LinearLayout = {
        verticalLayout {
            backgroundColorResource = R.color.background
            // The helpers come from SettingsActivity, so this cast throws if the fragment is
            // hosted by any other activity. Each helper returns a function that adds its view to
            // this vertical layout.
            with(activity as SettingsActivity) {
                sectionDivider()(this@verticalLayout)

                hardValue = settingValueItem("硬件配置", R.drawable.ic_hardware) {
                    // Hardware settings need a connected device; without one, the user is sent to
                    // ConnectActivity instead.
                    if (NotepadManager.isConnected())
                        replaceFragment(HardwareSettingsFragment(), "HardwareSettingsFragment")
                    else
                        this@MainSettingsFragment.startActivity<ConnectActivity>()
                }(this@verticalLayout).findViewById<View>(android.R.id.text1) as TextView

                itemDivider()(this@verticalLayout)
                settingValueItem("其他设置", R.drawable.ic_software) {
                    replaceFragment(SoftwareSettingsFragment(), "SoftwareSettingsFragment")
                }(this@verticalLayout)

                sectionDivider()(this@verticalLayout)
                // The third argument is shown as the row's fixed value text.
                settingValueItem("关于36记", R.drawable.ic_about, "v1.5") {
                    replaceFragment(AboutSettingsFragment(), "AboutSettingsFragment")
                }(this@verticalLayout)
            }
        }
    }
}
