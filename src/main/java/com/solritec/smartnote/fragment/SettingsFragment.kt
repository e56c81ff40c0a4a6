/*
 * Builds the settings tab as an Anko view tree: a login row, then rows for hardware, other
 * settings, the shop and about, each opening another screen or action. Event bus handlers,
 * registered only between onStart and onStop, keep the hardware row and the login row in step with
 * device connection, battery reports and login state. The latest battery report is cached in
 * batteryInfo, and the hardware text is always rebuilt from hardwareDescription, which reads that
 * cache and the device name. The login row's views are stored in lateinit fields during
 * onCreateView, so onActivityCreated and the handlers depend on it having run first.
 */
package com.solritec.smartnote.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.App
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.Actionable
import com.solritec.smartnote.activity.ActionableToolbar
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.SettingViewUtil
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.activity.UserInfoSettingsActivity
import com.solritec.smartnote.event.DeviceEvent
import com.solritec.smartnote.event.UserEvent
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.loadRoundedImage

import io.realm.Realm
import io.solritec.notepad.BatteryInfo

import kotlinx.coroutines.CoroutineScope

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.*
import org.jetbrains.anko.support.v4.*

class SettingsFragment : Fragment(), Actionable by ActionableToolbar() {
    companion object {
        const val TAG = "SettingsFragment"
    }

    // Null until a BatteryInfoEvent arrives, and reset to null on disconnect, which hides the
    // percentage.
    private var batteryInfo: BatteryInfo? = null
    // The value text view of the hardware row, captured in onCreateView and rewritten by the event
    // handlers.
    private lateinit var hardwareInfo: TextView
    private lateinit var userInfoView: LinearLayout
    private lateinit var avatarLogin: ImageView
    private lateinit var loginInstruction: TextView
    private lateinit var userInfoCount: TextView
    private lateinit var userInfoName: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = UI {
        verticalLayout {
            backgroundColorResource = R.color.background
            // The delegated Actionable keeps this toolbar, and onActivityCreated later puts a
            // title into its centerView.
            actionableToolbar = include<Toolbar>(R.layout.toolbar) {
                backgroundColorResource = R.color.colorPrimary
            }

            // A logged-in user goes to the profile screen; otherwise login starts, and its outcome
            // comes back later as a UserEvent.
            settingLoginItem {
                if (AccountManager.isLogin())
                    startActivity<UserInfoSettingsActivity>()
                else {
                    AccountManager.login()
                }
            }
            SettingViewUtil.sectionDivider().invoke(this)
            // The value text of the hardware row shows device name and battery level
            hardwareInfo = SettingViewUtil.settingValueItem("硬件配置", R.drawable.ic_hardware, hardwareDescription) {
                // Without a connected device the tap opens the connection screen instead of the
                // hardware settings.
                if (NotepadManager.isConnected)
                    // SettingsActivity chooses which fragment to show from the "fragment_tag"
                    // extra; the other rows use the same pattern.
                    startActivity<SettingsActivity>("fragment_tag" to "HardwareSettingsFragment")
                else
                    startActivity<ConnectActivity>()
            }.invoke(this).findViewById(android.R.id.text1) as TextView
            SettingViewUtil.itemDivider().invoke(this)
            SettingViewUtil.settingValueItem("其他设置", R.drawable.ic_software) {
                startActivity<SettingsActivity>("fragment_tag" to "SoftwareSettingsFragment")
            }.invoke(this)
            SettingViewUtil.sectionDivider().invoke(this)
            SettingViewUtil.settingValueItem("商城", R.drawable.ic_shopping_cart) {
                appJumpSmallProgram()
            }.invoke(this)
            SettingViewUtil.itemDivider().invoke(this)
            // The version shown here is a fixed literal and is not read from the package.
            SettingViewUtil.settingValueItem("关于36记", R.drawable.ic_about, "v1.7.7") {
                startActivity<SettingsActivity>("fragment_tag" to "AboutSettingsFragment")
            }.invoke(this)
        }
    }.view

    // Opens the shop mini program in WeChat
    fun appJumpSmallProgram() {
        // Fills in a launch request for the release build of the mini program at the shop page
        // path and sends it through the shared API on App; no result is handled here.
        val req = WXLaunchMiniProgram.Req()
        req.userName = "YOUR_MINI_PROGRAM_ID"
        req.path = "pages/tabBar/shop/index"
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        App.wxApi.sendReq(req)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerView = UI {
            textView {
                textColorResource = R.color.white
                textSize = 20F
                text = "我的"
            }
        }.view
        // The views exist by now, so the login row is filled once here; later changes arrive
        // through onUserEvent.
        onLoginStateChange()
    }

    // Builds the 83dp-high login row and stores its views in fields. The login hint and the user
    // info block both sit to the right of the avatar, and onLoginStateChange makes exactly one of
    // them visible. If a handler is given, it runs as a coroutine on click.
    fun _LinearLayout.settingLoginItem(handler: (suspend CoroutineScope.(v: View?) -> Unit)? = null) = relativeLayout {
        backgroundColorResource = R.color.white

        if (handler != null) onClick(handler = handler)

        avatarLogin = imageView {
            // A generated id is needed because rightOf places the sibling views relative to the
            // avatar by its id.
            id = View.generateViewId()
            backgroundResource = R.drawable.circle_solid_white
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }.lparams(dip(56), dip(56)) {
            centerVertically()
            leftMargin = dip(18)
        }
        loginInstruction = textView {
            textColorResource = R.color.text_color_dark
            textSize = 18F
            text = "微信登录"
        }.lparams {
            centerInParent()
            rightOf(avatarLogin)
            topMargin = dip(15)
        }
        userInfoView = verticalLayout {
            userInfoName = textView {
                textColorResource = R.color.text_color_dark
                textSize = 19F
                compoundDrawablePadding = dip(3)
            }.lparams {
                topMargin = dip(6)
            }
            userInfoCount = textView {
                textColorResource = R.color.text_color_dark
                textSize = 18F
            }.lparams {
                topMargin = dip(6)
            }
        }.lparams {
            centerVertically()
            rightOf(avatarLogin)
            leftMargin = dip(16)
        }

        imageView {
            visibility = View.VISIBLE
            imageResource = R.drawable.arrow_right_light
        }.lparams() {
            alignParentRight()
            centerVertically()
            rightMargin = dip(21)
        }
    }.lparams(matchParent, dip(83))

    override fun onStart() {
        super.onStart()
        // Events posted while stopped are missed, except sticky ones, which are delivered again on
        // each register.
        EventBusUtils.register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceEvent(event: DeviceEvent) {
        when (event) {
            is DeviceEvent.BatteryInfoEvent -> {
                batteryInfo = event.batteryInfo
                hardwareInfo.text = hardwareDescription
            }
            else -> {}
        }
    }

    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
        // Sticky with the default thread mode, so the handler can run on the posting thread, and
        // the work is moved to the UI thread. If activity is null the event is dropped.
        if (NotepadManager.isConnected)
            activity?.runOnUiThread {
                // Only requests the battery level; the answer arrives as a BatteryInfoEvent and
                // updates the text in onDeviceEvent.
                NotepadManager.getBatteryInfo()
            }
        else
            activity?.runOnUiThread {
                batteryInfo = null
                hardwareInfo.text = hardwareDescription
            }
    }

    // Rebuilt on every read. For a device name "N1" at 20%, the result is "N1    20%" with the
    // percent in the accent color; at 21% it uses the primary color. With no name and no battery
    // info the text is empty.
    val hardwareDescription: Spanned
        get() = SpannableStringBuilder().apply {
            NotepadManager.deviceName?.let { append("${it}    ") }
            batteryInfo?.let {
                val colorRes = if (it.percent > 20) R.color.colorPrimary else R.color.colorAccent
                val color = context?.let { ctx -> ContextCompat.getColor(ctx, colorRes) } ?: colorRes
                append("${it.percent}%", ForegroundColorSpan(color))
            }
        }

    // Sticky, so the last login change is replayed each time the fragment registers in onStart.
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUserEvent(event: UserEvent) {
        when (event) {
            is UserEvent.LoginStateChange -> onLoginStateChange()
        }
    }

    private fun onLoginStateChange() {
        // Login state is read again each time, so a logged-in user gets the rounded remote avatar
        // with a default fallback image, and a logged-out user gets the login image.
        AccountManager.userInfo.also { userInfo ->
            if (AccountManager.isLogin())
                Glide.with(avatarLogin).loadRoundedImage(avatarLogin, userInfo?.avatar, 0.95F, R.drawable.img_avatar_default)
            else
                avatarLogin.imageResource = R.drawable.img_login_wechat
            loginInstruction.visibility = if (AccountManager.isLogin()) View.GONE else View.VISIBLE
            userInfoView.visibility = if (AccountManager.isLogin()) View.VISIBLE else View.GONE
            userInfoName.text = userInfo?.nickname
            // Gender selects a right-side icon next to the name; 0 leaves no icon for unknown or
            // missing gender.
            userInfoName.setCompoundDrawablesWithIntrinsicBounds(0, 0, when (userInfo?.gender) {
                UserInfo.GENDER_MALE -> R.drawable.ic_gender_male
                UserInfo.GENDER_FEMALE -> R.drawable.ic_gender_female
                else -> 0
            }, 0)
            // Counts every Paper record in the default Realm on the calling thread; use closes
            // that instance after counting.
            userInfoCount.text = "已记录 ${Realm.getDefaultInstance().use { it.where(Paper::class.java).count() }} 页笔记"
        }
    }
}
