/*
 * Lists Bluetooth notepad devices and lets the user connect to one, disconnect it, or switch to
 * another. When the activity is created, the list is seeded with the currently connected device.
 * Bluetooth and location checks then run before a scan whose results, deduplicated by address, are
 * appended as they arrive. Setting `selected` updates the action button, and tapping the button
 * drives `NotepadManager` connect and disconnect calls. Sticky EventBus status events refresh the
 * rows, but they only navigate once `connectFromUser` is set, and that flag is reset on each
 * `onActivityCreated`. Permission results reach `ensurePermission` through a shared
 * BehaviorSubject.
 */
package com.solritec.smartnote.fragment

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solritec.NotepadManagerStatus
import com.solritec.StatusChangeEvent
import com.solritec.smartnote.NotepadManager
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.databinding.ItemScanResultBinding
import com.solritec.smartnote.dialog.AlertDialog
import com.solritec.smartnote.dialog.ConfirmDialog
import com.solritec.smartnote.receiver.NoteReceiver
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.ensurePermission
import com.solritec.smartnote.util.headContentLayout
import com.solritec.support.databinding.BindingHolder
import com.solritec.support.onItemClick
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import io.solritec.notepad.NotepadScanResult
import io.solritec.notepad.NotepadState
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class DisplayDeviceFragment : Fragment() {

    companion object {
        const val TAG = "DisplayDeviceFragment"
    }

    /**
     * Set true only by a tap that starts a connect. While it is false, every status branch returns
     * early, so a replayed sticky event does not navigate away.
     */
    private var connectFromUser = false
    /**
     * Assigned in onCreateView. The `selected` observer writes to it, so `selected` must not be
     * set before the view exists.
     */
    private lateinit var actionButton: TextView

    /**
     * The fragment mutates `items` directly and then calls the matching notify method itself.
     */
    private val scanResultAdapter = object : RecyclerView.Adapter<BindingHolder<ItemScanResultBinding>>() {
        val items = mutableListOf<NotepadScanResult>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder<ItemScanResultBinding> =
                BindingHolder.create(R.layout.item_scan_result, parent)

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: BindingHolder<ItemScanResultBinding>, position: Int) {
            val scanResult = items[position]
            holder.binding.scanResult = scanResult
            // Uses identity, not address. A row is highlighted only if it is the exact instance
            // that was tapped, so a freshly built entry with the same address is not highlighted.
            holder.binding.root.isSelected = scanResult === selected
            // Marks the row whose address equals the manager's current device address.
            holder.binding.connected = (scanResult.address == NotepadManager.deviceAddress)
        }
    }

    /**
     * A suspend lambda, as Anko's coroutine onClick requires.
     */
    private val handleOnClick: suspend CoroutineScope.(View?) -> Unit = {
        if (selected == null) {
            Toast.makeText(activity, "选择连接设备", Toast.LENGTH_SHORT).show()
        } else {
            // Evaluated before `disconnect()` is called, so it reflects the connection at tap
            // time.
            val disconnect = (selected?.address == NotepadManager.deviceAddress)
            if (NotepadManager.isConnected()) {
                // Example: while connected to A with B selected, A's row is removed, A is
                // disconnected, and then B is connected.
                scanResultAdapter.items.removeAll { it.address == NotepadManager.deviceAddress }
                scanResultAdapter.notifyDataSetChanged()
                NotepadManager.disconnect()
            }
            // Tapping the connected device only disconnects it. Clearing `selected` disables the
            // button.
            if (disconnect) {
                selected = null
            } else {
                connectFromUser = true
                NotepadManager.connect(selected!!)
            }
        }
    }

    /**
     * The order matters. The third branch takes every non-null selection while disconnected, so
     * the `!!` in the fourth is only reached when a device is selected and a connection exists.
     */
    private fun getActionText(newValue: NotepadScanResult?): CharSequence = when {
        newValue == null && !NotepadManager.isConnected() -> "未连接"
        newValue == null && NotepadManager.isConnected() -> "已连接"
        newValue != null && !NotepadManager.isConnected() -> "连接设备"
        newValue!!.address == NotepadManager.deviceAddress -> "断开设备"
        newValue.address != NotepadManager.deviceAddress -> "更换设备"
        else -> "连接设备"
    }

    /**
     * The observer runs on every assignment but not for the initial null, so onCreateView sets the
     * starting label itself.
     */
    private var selected: NotepadScanResult? by Delegates.observable<NotepadScanResult?>(null) { _, _, newValue ->
        actionButton.isEnabled = (newValue != null)
        actionButton.text = getActionText(newValue)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return UI {
            // The cast requires this fragment to be hosted by ConnectActivity.
            headContentLayout((activity as ConnectActivity).headLayout(R.drawable.img_ble_signal, dip(108), dip(99)), contentLayout = {
                verticalLayout {
                    recyclerView {
                        layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.VERTICAL }
                        adapter = scanResultAdapter
                        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                        // Zero height with weight 1 makes the list fill the space above the 60dp
                        // button.
                        layoutParams = LinearLayout.LayoutParams(matchParent, 0, 1f)
                        onItemClick { recyclerView, _, position ->
                            selected = scanResultAdapter.items[position]
                            recyclerView.adapter!!.notifyDataSetChanged()
                        }
                    }

                    actionButton = textView {
                        padding = dip(20)
                        textSize = 16F
                        textColorResource = R.color.colorPrimary
                        gravity = Gravity.CENTER
                        onClick(handleOnClick)
                        text = getActionText(selected)
                    }.apply { layoutParams = LinearLayout.LayoutParams(matchParent, dip(60)) }
                }
            })
        }.view
    }

    /**
     * Assigned only after ensureBle completes, and disposed in onDestroyView.
     */
    private var scanDisposable: Disposable? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as ConnectActivity).run {
            title = "搜索到以下设备"
            leftView?.visibility = View.GONE
            rightView?.visibility = if (PreferenceUtils.skipGuide) View.GONE else View.VISIBLE
        }
        // The connected device is placed first, with an empty byte array and zero, because a scan
        // may not report a device that is already connected.
        scanResultAdapter.items.clear()
        val deviceAddress = NotepadManager.deviceAddress
        deviceAddress?.let {
            scanResultAdapter.items.add(NotepadScanResult(NotepadManager.deviceName, it, ByteArray(0), 0))
        }
        scanResultAdapter.notifyDataSetChanged()
        ensureBle()
                .subscribe(Action {
                    scanDisposable = NotepadManager.scanNotepad()
                            .distinct { it.address }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                scanResultAdapter.items.add(it)
                                // The new item is always appended, so its index is the last one.
                                scanResultAdapter.notifyItemInserted(scanResultAdapter.items.size - 1)
                            }
                }, Consumer {
                    // Reached when there is no adapter, location services are off, a permission is
                    // denied, or Bluetooth does not turn on within 10 seconds.
                    activity?.runOnUiThread {
                        Toast.makeText(activity, "蓝牙未开或未授予权限", Toast.LENGTH_SHORT).show()
                    }
                })

        // Registration comes after the reset, so a sticky status delivered at once on registering
        // only refreshes the rows.
        connectFromUser = false
        EventBusUtils.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusUtils.unregister(this)
        // Stops scan callbacks from touching the adapter once the view is gone.
        scanDisposable?.dispose()
    }

    /**
     * A BehaviorSubject replays the latest (requestCode, first grant result) pair to a late
     * subscriber in ensurePermission. An interrupted request has no result and counts as denied.
     */
    private val permissionResultSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the two BLE-related request codes feed the subject. Any other code goes to the
            // default handling.
            PermissionRequest.BLUETOOTH_ADMIN.requestCode, PermissionRequest.ACCESS_FINE_LOCATION.requestCode -> {
                permissionResultSubject.onNext(requestCode to (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED))
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * `ensureLocation()` is evaluated when this chain is built, so its provider check and alert
     * run immediately. Only its returned Completable waits for Bluetooth to complete.
     */
    private fun ensureBle() = ensureBluetooth().andThen(ensureLocation())

    private fun ensureBluetooth(): Completable {
        // No Bluetooth hardware: the user is told, OK finishes the activity, and the chain fails.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            activity!!.alert("您的设备不支持蓝牙") {
                positiveButton(android.R.string.ok) { activity!!.finish() }
            }.show()
            return Completable.error(RuntimeException())
        }
        // If Bluetooth is already on, no permission request is made.
        if (bluetoothAdapter.isEnabled) {
            return Completable.complete()
        }
        // Turns Bluetooth on and waits up to 10 seconds for it to report STATE_ON
        return ensurePermission(PermissionRequest.BLUETOOTH_ADMIN, permissionResultSubject)
                .andThen(NoteReceiver.bluetoothStateObservable
                        .filter { it == BluetoothAdapter.STATE_ON }
                        .take(10, TimeUnit.SECONDS).firstOrError()
                        .doOnSubscribe { bluetoothAdapter.enable() }
                        .toCompletable()
                )
    }

    /**
     * Fails only when both the GPS and network providers are off; either one being on is enough.
     */
    private fun ensureLocation(): Completable {
        val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationServiceAlert.show()
            return Completable.error(RuntimeException())
        }
        return ensurePermission(PermissionRequest.ACCESS_FINE_LOCATION, permissionResultSubject)
    }

    /**
     * Created once per fragment on first use, bound to the activity present at that moment.
     */
    private val locationServiceAlert by lazy {
        ConfirmDialog(activity!!) {
            messageView.text = "检测到您的位置服务没打开"
            instructionView.text = "需要前往设置-位置信息-开启位置服务"
            okButton.apply {
                text = "跳转"
                // Opens the system location-source settings screen.
                onClick { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
            }
        }
    }

    /**
     * Sticky, so the last posted status is delivered on registration. With EventBus's default
     * posting mode, the handler runs on the poster's thread, hence the runOnUiThread calls.
     */
    @Subscribe(sticky = true)
    fun onStatusChange(event: StatusChangeEvent) {
        activity?.runOnUiThread {
            // Refreshes the connected flag on every row for any status.
            scanResultAdapter.notifyDataSetChanged()
        }
        when (event.status) {
            is NotepadManagerStatus.Connected -> {
                if (!connectFromUser) return
                // With the guide skipped, the app goes straight to TabActivity and this activity
                // closes. Otherwise the guide's completion page is shown.
                if (PreferenceUtils.skipGuide) {
                    activity!!.startActivity<TabActivity>()
                    activity?.finish()
                } else {
                    (activity as ConnectActivity).replaceFragment(GuideCompleteFragment(), "GuideCompleteFragment", false)
                }
            }
            is NotepadManagerStatus.Disconnected -> {
                if (!connectFromUser) return
                // Only an Unauthorized disconnect shows a dialog; other causes are ignored here.
                if (event.status.cause == NotepadState.Cause.Unauthorized) {
                    activity?.runOnUiThread {
                        AlertDialog(activity!!) {
                            messageView.text = "无法连接此设备"
                            instructionView.text = "*请确认此设备是否已被其他人绑定"
                            okButton.text = "取消"
                        }.show()
                    }
                }
            }
            is NotepadManagerStatus.AwaitConfirm -> {
                // Shows the connecting screen while the device awaits confirmation.
                if (!connectFromUser) return
                (activity as ConnectActivity).replaceFragment(ConnectingDeviceFragment(), "ConnectingDeviceFragment")
            }
            else -> {}
        }
    }
}
