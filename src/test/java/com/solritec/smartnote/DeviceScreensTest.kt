/*
 * Runs the connection screens on a 360 by 800 dp phone: ConnectActivity's guide and device list,
 * the pairing screen, the hardware settings page, NoteService's reconnection and the refusal of a
 * pad bound to another user. Each test starts with Bluetooth on, GPS on and fine location granted,
 * and turns off what it needs. The helpers poll through until: find walks the view tree for an
 * exact text, click and pick retry until a view answers, and showing waits for a fragment to
 * resume. Every launched activity is kept so close can tear it down after the test.
 */
package com.solritec.smartnote

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.solritec.smartnote.activity.ConnectActivity
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.activity.TabActivity
import com.solritec.smartnote.dialog.EditDialog
import com.solritec.smartnote.service.NoteService
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer
import io.solritec.notepad.NotepadScanResult
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowAlertDialog
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.PreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.device.PenPad

/**
 * The device jobs J2-J4, J8 and J9 from the connect guide, the device list, the pairing screen, the hardware page and
 * NoteService, with the stand-in pad. Pads come in range once the list scans: the stand-in hands a scan started
 * later its results inside startScan, before NotepadManager listens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DeviceScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each activity started through launch is added here so close can end its lifecycle.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun phone() {
        // A pad reply left over from an earlier test times out on an Rx thread after its looper is gone; the app
        // would crash there (Bugly ends the test JVM): here it is only logged.
        RxJavaPlugins.setErrorHandler { it.printStackTrace() }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Takes each launched activity through pause, stop and destroy, in launch order.
     */
    @After
    fun close() = controllers.forEach { it.pause().stop().destroy() }

    private fun <T : Activity> launch(c: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(c, intent).setup().also { controllers += it }.get()

    /**
     * Depth-first: returns the first TextView whose text equals [text] exactly; any other leaf
     * gives null, and firstNotNullOfOrNull stops at the first child subtree that holds a match.
     */
    private fun View.find(text: String): TextView? = if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }

    /**
     * performClick returns true only when the view has a click listener, so this retries until the
     * text is both shown and wired; the text doubles as the failure message.
     */
    private fun Activity.click(text: String) = assertTrue(text, until { window.decorView.find(text)?.performClick() == true })

    /**
     * Waits for the fragment to be resumed, not just added, so its views are on screen.
     */
    private fun FragmentActivity.showing(tag: String) = until { supportFragmentManager.findFragmentByTag(tag)?.isResumed == true }

    /** Taps the device list's row of [pad], then the action button showing [action]. */
    private fun ConnectActivity.pick(pad: PenPad, action: String) {
        // The row is the TextView's parent and the RecyclerView is the row's parent; a position of
        // zero or more means the adapter has bound the row. The click then goes to the row, which
        // owns the listener, not to its text.
        assertTrue(until { window.decorView.find(pad.address)?.parent?.let { (it.parent as RecyclerView).getChildAdapterPosition(it as View) >= 0 } == true })
        (window.decorView.find(pad.address)!!.parent as View).performClick()
        click(action)
    }

    /**
     * commit writes synchronously, so the stored user is there before the activity launched next
     * reads it.
     */
    private fun login() = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userInfo",
        Gson().toJson(UserInfo(1, 1001, "a", 7200, "l", 9_999_999_999, "Ann", "", 0))).commit()

    @Test
    fun guideLeadsFromSearchToConnectedAndOn() {
        // With skipGuide left unset, the ACTION_MAIN launch opens the guide's start page.
        val screen = launch(ConnectActivity::class.java, Intent(Intent.ACTION_MAIN))
        assertTrue(screen.showing("GuideStartFragment"))
        screen.click("搜索设备")
        assertTrue(screen.showing("DisplayDeviceFragment"))
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        screen.pick(pad, "连接设备")
        assertTrue(screen.showing("GuideCompleteFragment"))
        screen.click("开始使用")
        assertTrue(until { screen.isFinishing })
        assertTrue(PreferenceUtils.skipGuide)
        assertEquals(TabActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun deviceListShowsThePadsInRange() {
        // With the guide skipped, ConnectActivity opens straight on the device list.
        PreferenceUtils.skipGuide = true
        // Two pads of different models; the second gets its own address and name so the rows can
        // be told apart.
        val pads = listOf(PenPad(PenPad.PENDO, name = "Desk"), PenPad(PenPad.WACOM, "C0:FF:EE:00:00:02", "Study"))
        val screen = launch(ConnectActivity::class.java)
        pads.forEach { it.placeInRange() }
        // A pad counts as listed only when both its name and its address are shown.
        for (pad in pads) assertTrue(until { screen.window.decorView.find(pad.name) != null && screen.window.decorView.find(pad.address) != null })
        // A permission request interrupted on the way is answered with no results.
        screen.supportFragmentManager.findFragmentByTag("DisplayDeviceFragment")!!
            .onRequestPermissionsResult(PermissionRequest.ACCESS_FINE_LOCATION.requestCode, arrayOf(), intArrayOf())
    }

    @Test
    fun theListTurnsBluetoothOnAndAsksForLocationServicesWhenOff() {
        PreferenceUtils.skipGuide = true
        // Bluetooth starts off here, and BLUETOOTH_ADMIN is granted so the list can turn it on
        // itself.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN)
        val screen = launch(ConnectActivity::class.java)
        assertTrue(until { BluetoothAdapter.getDefaultAdapter().isEnabled })
        // The state change is broadcast by the test, so receivers of ACTION_STATE_CHANGED learn
        // that Bluetooth is on.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        assertTrue(until { screen.window.decorView.find(pad.address) != null })

        // With GPS off, a second launch asks for location services in a dialog, and its button
        // leads to the system location settings.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val again = launch(ConnectActivity::class.java)
        assertTrue(until { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().window!!.decorView.find("跳转")!!.performClick()
        // peek leaves the started intent in place, so the next line can still take it.
        assertTrue(until { shadowOf(again).peekNextStartedActivity() != null })
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(again).nextStartedActivity.action)
    }

    /** A logged-in user past the guide taps "connect" on [pad]: the pairing screen waits for its key. */
    private fun pairing(pad: PenPad): ConnectActivity {
        // The guide is skipped and a user is stored before the screen starts, so the tap on the
        // pad's row leads to the pairing fragment.
        PreferenceUtils.skipGuide = true
        login()
        val screen = launch(ConnectActivity::class.java)
        pad.placeInRange()
        screen.pick(pad, "连接设备")
        assertTrue(screen.showing("ConnectingDeviceFragment"))
        return screen
    }

    @Test
    fun pairingScreenWaitsForTheKeyThenConnectsAndDisconnects() {
        val pad = PenPad(PenPad.WACOM)
        val screen = pairing(pad)
        // Pressing the pad's key completes the pairing; the screen then shows its success text and
        // finishes.
        pad.pressKey()
        assertTrue(until { screen.window.decorView.find("\u914d\u5bf9\u6210\u529f")?.isShown == true })
        assertTrue(until { screen.isFinishing })
        assertTrue(NotepadManager.isConnected)

        // From the device list again, another pad takes its place: the first tap only disconnects.
        val list = launch(ConnectActivity::class.java)
        val other = PenPad(PenPad.PENDO, "C0:FF:EE:00:00:03", "Other").apply { placeInRange() }
        list.pick(other, "更换设备")
        assertTrue(until { NotepadManager.status is com.solritec.NotepadManagerStatus.Disconnected })
        list.click("更换设备") // the button keeps its text; tapped again it connects the new pad
        assertTrue(until { NotepadManager.isConnected && NotepadManager.deviceAddress == other.address })
        // Once connected, the same row offers a disconnect action, and tapping it drops the link.
        list.pick(other, "断开设备")
        assertTrue(until { NotepadManager.status is com.solritec.NotepadManagerStatus.Disconnected })
    }

    @Test
    fun pairingThatEndsBeforeTheKeyIsToldAndClosesTheScreen() {
        val pad = PenPad(PenPad.WACOM)
        val screen = pairing(pad)
        // The pad leaves range before its key is pressed, which ends the pairing attempt.
        pad.takeAway()
        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("设备断开连接", shadowOf(alert).message)
        // The screen finishes only after the alert's positive button is pressed.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(until { screen.isFinishing })
        assertTrue(NotepadManager.status is com.solritec.NotepadManagerStatus.Disconnected)
    }

    private fun connect(pad: PenPad) {
        // Connects through NotepadManager directly, without the screens: the scan result is built
        // from the pad's name, address and model bytes, and the helper waits until the link is up.
        NotepadManager.connect(NotepadScanResult(pad.name, pad.address, pad.model.toByteArray()))
        assertTrue(until { NotepadManager.isConnected })
    }

    @Test
    fun hardwarePageShowsBatteryAndRenamesThePad() {
        // The battery level set on the pad is expected on the page as a percentage, so 64 shows as
        // 64%.
        val pad = PenPad(PenPad.PENDO).apply { battery = 64; placeInRange() }
        connect(pad)
        val page = launch(SettingsActivity::class.java, Intent().putExtra("fragment_tag", "HardwareSettingsFragment"))
        assertTrue(until { page.window.decorView.find("64%") != null })
        assertTrue(page.window.decorView.find(pad.address) != null) // the serial row
        (page.window.decorView.find("设备名称")!!.parent as View).performClick()
        // Waits for the edit dialog that the row opens, then takes it as the latest dialog.
        val dialog = until { ShadowDialog.getLatestDialog() is EditDialog }.let { ShadowDialog.getLatestDialog() as EditDialog }
        dialog.editView.setText("Desk")
        dialog.actionButton.performClick()
        // The new name must reach the pad itself and also show on the page.
        assertTrue(until { pad.name == "Desk" && page.window.decorView.find("Desk") != null })
        (page.window.decorView.find("连接其他设备")!!.parent as View).performClick()
        assertTrue(until { shadowOf(page).peekNextStartedActivity() != null })
        assertEquals(ConnectActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun noteServiceReconnectsToTheLastPadWhileTheAppIsShown() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java) // as the system does for the manifest
        // The service is expected to reconnect to the pad at this stored address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastDeviceAddress", "C0:FF:EE:00:00:01").commit()
        val service = Robolectric.setupService(NoteService::class.java)
        // The home tabs put the app in the foreground, where the reconnection is expected.
        launch(TabActivity::class.java)
        val pad = PenPad(PenPad.PENDO).apply { placeInRange() }
        assertTrue(until { NotepadManager.isConnected && shadowOf(service).lastForegroundNotification != null })
        // The foreground notification reports the connection.
        assertEquals("Notepad已连接", shadowOf(shadowOf(service).lastForegroundNotification).contentText)

        // Lost, it is told and dropped from the foreground; back in range, it is found again.
        pad.takeAway()
        // Losing the pad shows a toast and stops the foreground state; bringing it back in range
        // reconnects it and restarts that state.
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "设备已断开" && shadowOf(service).isForegroundStopped })
        pad.placeInRange()
        assertTrue(until { NotepadManager.isConnected && !shadowOf(service).isForegroundStopped })
        service.onDestroy()
    }

    @Test
    fun aPadBoundToAnotherUserIsToldItCannotConnect() {
        PreferenceUtils.skipGuide = true
        login()
        val screen = launch(ConnectActivity::class.java)
        // The model string with its suffix and the owner id make this a pad bound to a user other
        // than the one stored by login.
        val pad = PenPad(PenPad.WACOM + ".sa").apply { owner = "2002"; placeInRange() }
        screen.pick(pad, "连接设备")
        assertTrue(until { ShadowDialog.getLatestDialog()?.window?.decorView?.find("无法连接此设备") != null })
        // The refusal is shown in a dialog, and no link is made.
        assertTrue(!NotepadManager.isConnected)
    }
}
