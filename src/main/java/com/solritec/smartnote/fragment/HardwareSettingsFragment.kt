/*
 * Builds a device settings screen with Anko: a header with a wave view and a battery percentage
 * circle, and a list of setting rows whose value TextViews are saved into lateinit fields. On
 * start it registers on the event bus and asks for battery info. Each reply in onEvent sends the
 * next request, from battery to memo summary to version info, so the screen fills in one step at a
 * time. Renaming goes through an EditDialog that filters the text and limits its UTF-8 size. The
 * name row only changes when a DeviceNameEvent arrives.
 */
package com.solritec.smartnote.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.fanrunqi.waveprogress.WaveProgressView

import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.dialog.EditDialog
import com.solritec.smartnote.event.DeviceEvent
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.TextUtils
import com.solritec.smartnote.util.Utils
import com.solritec.smartnote.util.headContentLayout

import java.nio.charset.Charset
import java.text.DecimalFormat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.append
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.constraint.layout._ConstraintLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.include
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class HardwareSettingsFragment : Fragment() {

    companion object {
        const val TAG = "HardwareSettingsFragment"

        /**
         * A limit in UTF-8 bytes, not characters: a CJK character takes 3 bytes, so five of them
         * already reach 15.
         */
        const val MAX_BYTES = 15
    }

    /**
     * Stored as a lambda and run later by headContentLayout. Running it assigns waveView and
     * batteryText as a side effect.
     */
    private val headLayout: _ConstraintLayout.() -> RelativeLayout = head@{
        relativeLayout() {
            id = View.generateViewId()
            waveView = include<WaveProgressView>(R.layout.wave_view) {
                setWaveColor("#679FE9")
                setWave(50f, 300f)
            }
            relativeLayout() {
                backgroundResource = R.drawable.hard_setting_circle
                batteryText = textView() {
                    textSize = 53f
                    textColorResource = R.color.battery_text_color
                    // A placeholder until the first BatteryInfoEvent replaces it.
                    text = "50%"
                }.lparams {
                    centerInParent()
                }
            }.lparams(width = dip(133), height = dip(133)) {
                centerHorizontally()
                alignParentBottom()
                bottomMargin = dip(45)
            }
        }
    }

    private val contentLayout: _ConstraintLayout.() -> LinearLayout = {
        verticalLayout() {
            backgroundColorResource = R.color.background
            // The cast throws ClassCastException unless the host activity is a SettingsActivity.
            val activity = activity as SettingsActivity

            activity.sectionDivider().invoke(this)
            activity.settingValueItem("设备名称", R.drawable.item_my_device, NotepadManager.deviceName) {
                // deviceNameDialog is lazy, so the dialog is built on the first tap of this row.
                deviceNameDialog.show()
            }.invoke(this).findViewById<View>(android.R.id.text1).run { nameValue = this as TextView }
            activity.itemDivider().invoke(this)
            activity.settingValueItem("设备存储", R.drawable.item_storage).invoke(this).findViewById<View>(android.R.id.text1).run { storageValue = this as TextView }
            activity.itemDivider().invoke(this)
            activity.settingValueItem("最后同步时间", R.drawable.item_last_sync_time).invoke(this)
            activity.itemDivider().invoke(this)
            activity.settingValueItem("设备序列号", R.drawable.item_sn_code, NotepadManager.deviceAddress).invoke(this)
            activity.itemDivider().invoke(this)
            activity.settingValueItem("设备固件版本", R.drawable.item_storage).invoke(this).findViewById<View>(android.R.id.text1).run { versionValue = this as TextView }
            activity.sectionDivider().invoke(this)
            activity.settingValueItem("连接其他设备", R.drawable.item_reconnect) { activity.startActivity<ConnectActivity>() }.invoke(this)
        }
    }

    private val deviceNameDialog: EditDialog by lazy {
        // The non-null assertion requires the fragment to be attached on first use.
        EditDialog(activity!!) {
            titleView.text = "修改设备名称"
            editView.setText(NotepadManager.deviceName)
            editView.setSelection(editView.text.length)
            editView.textChangedListener {
                // setText inside this callback fires it again. The repeat ends once the text is
                // within MAX_BYTES and filterName leaves it unchanged, because neither branch then
                // calls setText.
                onTextChanged { text, _, _, _ ->
                    val typedName = text.toString()
                    val filteredName = TextUtils.filterName(typedName)

                    // The device name is limited by its UTF-8 byte length
                    val bytes = filteredName.toByteArray(Charset.forName("UTF-8"))
                    // Example: six CJK characters take 18 bytes, which is more than 15, so the
                    // user sees a toast and the text is replaced by getMaxLengthString's result.
                    if (bytes.size > MAX_BYTES) {
                        Toast.makeText(activity, "设备名过长", Toast.LENGTH_SHORT).show()
                        val str = TextUtils.getMaxLengthString(filteredName)
                        editView.setText(str)
                        // Moves the cursor back to the end of the text that was just replaced.
                        editView.setSelection(editView.text.length)
                    } else {
                        if (typedName != filteredName) {
                            editView.setText(filteredName)
                            editView.setSelection(editView.text.length)
                        }
                    }
                }
            }

            actionButton.text = "完成"
            actionButton.onClick {
                val enteredName = editView.text
                // An empty name only shows a toast and leaves the dialog open. Only a non-empty
                // name reaches changeDeviceName.
                if (enteredName.isNotEmpty()) {
                    NotepadManager.changeDeviceName(editView.text.toString())
                    dismiss()
                } else {
                    it?.run { context?.let { Toast.makeText(it, "请输入设备名称", Toast.LENGTH_SHORT).show() } }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI { headContentLayout(headLayout, contentLayout) }.view

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.title = "硬件配置"
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so events are only handled between onStart and onStop.
        EventBusUtils.register(this)
        // Starts the chain of requests that onEvent continues.
        NotepadManager.getBatteryInfo()
    }

    override fun onStop() {
        super.onStop()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeviceEvent) {
        if (event is DeviceEvent.BatteryInfoEvent) {
            // Asks for the next link in the chain before handling this reply.
            NotepadManager.getMemoSummary()
            val batteryInfo = event.batteryInfo
            waveView.setCurrent(batteryInfo.percent, "")

            val builder = SpannableStringBuilder()
            // The span sets the whole text to 20dp, overriding the textSize of 53 set when the
            // view was built.
            builder.append("${batteryInfo.percent}%", AbsoluteSizeSpan(20, true))
            batteryText.text = builder
        } else if (event is DeviceEvent.MemoSummaryEvent) {
            // Sent before the null checks, so version info is still requested when the capacities
            // are missing.
            NotepadManager.getVersionInfo()
            // A pad that reports no capacities (Pendo, Wacom) leaves the storage row empty.
            val usedCapacity = event.memoSummary.usedCapacity ?: return

            val usedMebi = Utils.byteToMebi(usedCapacity)

            val totalCapacity = event.memoSummary.totalCapacity ?: return
            val totalMebi = Utils.byteToMebi(totalCapacity)

            val builder = SpannableStringBuilder()
            // Example: 50 MB used of 1000 MB is 0.05, below 0.2, so colorPrimary is used. 300 of
            // 1000 uses colorAccent.
            val lowUsage = (usedMebi / totalMebi) < 0.2f
            val colorId = if (lowUsage) R.color.colorPrimary else R.color.colorAccent
            val usedSpan = ForegroundColorSpan(ContextCompat.getColor(storageValue.context, colorId))
            // Shows up to two decimals, with " MB" as a suffix and "/" as a prefix on the total.
            // For example, 12.5 and 1024 become "12.5 MB/1024 MB", and only the used part is
            // coloured.
            val usedMb = DecimalFormat("#.## MB").format(usedMebi)
            builder.append("$usedMb", usedSpan)
            val totalMb = DecimalFormat("/#.## MB").format(totalMebi)
            builder.append("$totalMb")
            storageValue.text = builder
        } else if (event is DeviceEvent.VersionInfoEvent) {
            val software = event.versionInfo.software
            // Example: major 1, minor 2 and patch 3 give "1.2.3".
            val version = "${software.major}.${software.minor}.${software.patch}"
            versionValue.text = "${version}"
        } else if (event is DeviceEvent.DeviceNameEvent) {
            val name = event.name
            // The name row is only updated here, after the device reports its name, not when the
            // dialog is closed.
            nameValue.text = name
        }
    }

    /**
     * Set by contentLayout and headLayout during onCreateView. Reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nameValue: TextView
    private lateinit var storageValue: TextView
    private lateinit var versionValue: TextView
    internal lateinit var batteryText: TextView
    internal lateinit var waveView: WaveProgressView
}
