/*
 * Builds, in code with Anko, a profile screen for the signed-in account. A header shows the
 * avatar, nickname and shown ID above a content area with a gender row. A logout link sits near
 * the bottom, and a toolbar carries a back arrow and a title. onCreate builds the views, which
 * assigns the lateinit view fields through the layout lambdas, then updateUserInfo fills them from
 * AccountManager.userInfo. Logout goes through a confirmation dialog that calls
 * AccountManager.logout() and then closes the screen.
 */
package com.solritec.smartnote.activity

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.headContentLayout
import com.solritec.smartnote.util.loadRoundedImage
import com.solritec.support.widget.FragmentableActivity
import org.jetbrains.anko.UI
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.below
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.include
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textAppearance
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

class UserInfoSettingsActivity : FragmentableActivity(), Actionable by ActionableToolbar() {

    /**
     * These views are assigned only while the layout lambdas and onCreate's builder run, so
     * reading them before onCreate has built the layout throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var avatarLogin: ImageView
    private lateinit var name: TextView
    private lateinit var showId: TextView
    private lateinit var logout: TextView

    companion object {
        const val TAG = "UserInfoSettingsActivity"
    }

    /**
     * Only a value here: the views are created, and the fields set, when the lambda is invoked
     * with a _ConstraintLayout parent.
     */
    private val headLayout = { ui: _ConstraintLayout ->
        ui.relativeLayout {
            // Generated IDs matter because the below() rules point at sibling IDs: name anchors on
            // avatarLogin and showId anchors on name.
            id = View.generateViewId()
            avatarLogin = imageView {
                id = View.generateViewId()
                setBackgroundResource(R.drawable.circle_solid_white)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                layoutParams = RelativeLayout.LayoutParams(dip(90), dip(90)).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }
            }

            name = textView {
                id = View.generateViewId()
                textColorResource = R.color.white
                textSize = 19f
                compoundDrawablePadding = dip(3)
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    below(avatarLogin)
                    topMargin = dip(6)
                }
            }

            showId = textView {
                textColorResource = R.color.white
                textSize = 19f
                layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                    below(name)
                    topMargin = dip(6)
                }
            }
        }
    }

    /**
     * The gender value is read once, when the layout is built, so a later change to
     * AccountManager.userInfo is not reflected until the screen is rebuilt.
     */
    private val contentLayout = { ui: _ConstraintLayout ->
        ui.verticalLayout {
            backgroundColorResource = R.color.background
            // GENDER_MALE and GENDER_FEMALE map to their labels; any other gender value, or no
            // user at all, yields an empty string.
            val sex = AccountManager.userInfo?.let {
                when (it.gender) {
                    UserInfo.GENDER_MALE -> "男"
                    UserInfo.GENDER_FEMALE -> "女"
                    else -> ""
                }
            } ?: ""
            SettingViewUtil.sectionDivider().invoke(this)
            SettingViewUtil.settingValueItem("性别", R.drawable.ic_cloud_sync, sex) {}
                .invoke(this)
        }
    }

    /**
     * Built lazily on the first tap of the logout link; later taps reuse the same dialog instance.
     */
    private val logoutDialog: AlertDialog by lazy {
        alert("确定退出么？") {
            positiveButton(android.R.string.ok) {
                // Logout runs before finish(), so the account is already cleared when the screen
                // closes.
                AccountManager.logout()
                finish()
            }

            negativeButton(android.R.string.cancel) {
                it.dismiss()
            }
        }.build() as AlertDialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frameLayout {
            frameLayout {
                headContentLayout(headLayout, contentLayout)

                logout = textView {
                    textAppearance = R.style.TextAppearance_Secondary
                    onClick { logoutDialog.show() }
                    text = "注销账号"
                    layoutParams = FrameLayout.LayoutParams(wrapContent, wrapContent).apply {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                        bottomMargin = dip(50)
                    }
                }
            }

            // Included after the content frame, so the toolbar draws above it in the outer
            // FrameLayout; leftView and centerView are set only after this assignment.
            actionableToolbar = include<Toolbar>(R.layout.toolbar)
        }

        leftView = UI {
            imageView {
                padding = dip(16)
                setImageResource(R.drawable.arrow_left_dark)
                onClick { onBackPressed() }
            }
        }.view

        centerView = UI {
            textView {
                textColorResource = R.color.white
                textSize = 20f
                text = "我的资料"
            }
        }.view
        // Runs last in onCreate, because it writes into the lateinit views created above.
        updateUserInfo()
    }

    private fun updateUserInfo() {
        val userInfo = AccountManager.userInfo
        // finish() only schedules the activity to close, so the text assignments below still run
        // when no user is logged in.
        if (AccountManager.isLogin()) {
            Glide.with(avatarLogin).loadRoundedImage(avatarLogin, userInfo?.avatar, 0.95F, R.drawable.img_avatar_default)
        } else finish()
        name.text = userInfo?.nickname
        showId.text = "ID: ${userInfo?.showid}"
    }
}
