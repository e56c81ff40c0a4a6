/*
 * Builds a settings screen with Anko: a header image over a vertical list whose rows come from the
 * host SettingsActivity's item builders. The rows are a cloud-sync switch, a backup row, a
 * pen-pressure seek bar and two fixed rows. Toggling the switch stores the flag and sets
 * cloudMode, whose observer shows or hides the backup row. The seek bar position is written to
 * preferences only in onDestroy, by matching its progress to a PressureThreshold raw value.
 */
package com.solritec.smartnote.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import com.warkiz.widget.IndicatorSeekBar
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.service.SyncService
import com.solritec.smartnote.util.NetworkUtil
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.PressureThreshold
import com.solritec.smartnote.util.headContentLayout
import kotlin.properties.Delegates
import org.jetbrains.anko.*
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.support.v4.UI

class SoftwareSettingsFragment : Fragment() {
    companion object {
        const val TAG = "SoftwareSettingsFragment"
    }

    /**
     * Assigned while contentLayout runs inside onCreateView; the cloudMode observer reads it, so
     * cloudMode must not be set before the view is built or lateinit access throws.
     */
    private lateinit var backupView: View
    private lateinit var seekBar: IndicatorSeekBar

    private val headLayout = { constraintLayout: _ConstraintLayout ->
        constraintLayout.relativeLayout {
            id = View.generateViewId()
            imageView {
                id = View.generateViewId()
                setImageResource(R.drawable.img_app_settings)
            }.lparams(dip(61), dip(182)) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = dip(48)
                topPadding = dip(11)
            }
        }
    }

    /**
     * The observer runs on every assignment, even when the value is unchanged; the initial false
     * does not trigger it, so the backup row stays visible until init sets cloudMode.
     */
    private var cloudMode: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        backupView.visibility = if (newValue) View.VISIBLE else View.GONE
    }

    private val contentLayout = { constraintLayout: _ConstraintLayout ->
        constraintLayout.verticalLayout {
            backgroundColorResource = R.color.background
            (activity as SettingsActivity).run {
                sectionDivider().invoke(this@verticalLayout)
                // The handler reads the settings object, changes the flag and assigns it back to
                // PreferenceUtils.prefSettings, then updates cloudMode so the backup row follows
                // the switch at once.
                val cloudSyncItem = settingSwitchItem("云同步", R.drawable.ic_cloud_sync, PreferenceUtils.prefSettings.isCloudSyncEnabled)
                { _, isChecked ->
                    val prefSettings = PreferenceUtils.prefSettings
                    prefSettings.isCloudSyncEnabled = isChecked
                    cloudMode = isChecked
                    PreferenceUtils.prefSettings = prefSettings
                }
                cloudSyncItem.invoke(this@verticalLayout)
                backupView = settingValueItem("点击云备份", R.drawable.ic_cloud_backup, handler =
                { _ ->
                    startCloudBackUp()
                }).invoke(this@verticalLayout)

                sectionDivider().invoke(this@verticalLayout)
                settingValueItem("设置笔触灵敏度", R.drawable.ic_pen_sensitivity).invoke(this@verticalLayout)
                itemDivider(this@verticalLayout.dip(23)).invoke(this@verticalLayout)
                // The seek bar is inflated with attachToRoot false and added by hand below, so it
                // is appended after the divider in the vertical order.
                val seekBarView = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                        .let { it as LayoutInflater }.inflate(R.layout.indicator_seek_bar, this@verticalLayout, false)
                        as IndicatorSeekBar
                seekBarView.apply {
                    setMin(PressureThreshold.Light.rawValue)
                    setMax(PressureThreshold.Heavy.rawValue)
                    // One tick per PressureThreshold constant, labelled by the three custom tick
                    // texts in order from light to heavy.
                    setTickCount(PressureThreshold.values().size)
                    customTickTexts(arrayOf("轻", "适中", "重"))
                    // Starts at the stored threshold, so reopening the screen shows the last saved
                    // choice.
                    setProgress(PreferenceUtils.prefSettings.pressureThreshold.rawValue)
                }.run { this@verticalLayout.addView(seekBarView) }
                this@SoftwareSettingsFragment.seekBar = seekBarView
                sectionDivider().invoke(this@verticalLayout)
                settingValueItem("默认画笔", R.drawable.ic_pen_style, "钢笔").invoke(this@verticalLayout)
                        .backgroundColorResource = R.color.dim_color_light

                settingValueItem("首选识别语言", R.drawable.ic_recognize_language, "中文简体").invoke(this@verticalLayout)
                        .backgroundColorResource = R.color.dim_color_light

            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Running contentLayout here is what assigns backupView and seekBar.
        return UI {
            headContentLayout(headLayout, contentLayout)
        }.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.run {
            title = "其他设置"
        }
        init()
    }

    private fun init() {
        // Runs after onCreateView, so backupView exists and its visibility is matched to the
        // stored sync flag.
        cloudMode = PreferenceUtils.prefSettings.isCloudSyncEnabled
    }

    override fun onDestroy() {
        super.onDestroy()
        PreferenceUtils.prefSettings = PreferenceUtils.prefSettings.apply {
            // The progress must equal some threshold's rawValue exactly; if none matches, first
            // throws NoSuchElementException.
            val threshold = PressureThreshold.values().first {
                it.rawValue == seekBar.progress
            }
            pressureThreshold = threshold
        }
    }

    fun startCloudBackUp() {
        // Login is checked before connectivity, so a logged-out user only sees the login prompt.
        if (!AccountManager.isLogin()) {
            Toast.makeText(activity, "请登录", Toast.LENGTH_SHORT).show()
            return
        }
        // A connectivity status of 0 is taken as offline.
        if (NetworkUtil.getConnectivityStatus(activity!!) == 0) {
            Toast.makeText(activity, "请连接网络", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "已经开始上传...", Toast.LENGTH_SHORT).show()
            SyncService.fetchConfig(activity!!)
        }
    }
}
