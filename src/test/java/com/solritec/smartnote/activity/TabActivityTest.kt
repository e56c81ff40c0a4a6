package com.solritec.smartnote.activity

import android.content.Intent
import android.widget.LinearLayout
import com.solritec.api.ServerManager
import com.solritec.smartnote.R
import com.solritec.smartnote.dialog.ReloginDialog
import com.solritec.smartnote.login
import com.solritec.smartnote.fragment.NoteBrowseFragment
import com.solritec.smartnote.service.NoteService
import com.solritec.smartnote.util.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class TabActivityTest {
    /** J1: App has started NoteService; once the guide is done, the launcher opens the home tabs (notes first); the button opens pairing while no pad is connected. */
    @Test
    fun launcherOpensTheHomeTabs() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(NoteService::class.java.name, app.nextStartedService.component!!.className)
        PreferenceUtils.skipGuide = true
        val launcher = RuntimeEnvironment.getApplication().packageManager
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        val connect = Robolectric.buildActivity(ConnectActivity::class.java, launcher).setup().get()
        assertTrue(connect.isFinishing)
        val home = Robolectric.buildActivity(TabActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals(4, home.findViewById<LinearLayout>(R.id.tabs).childCount)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.fl_fragment) is NoteBrowseFragment)
        // Not connected: the button opens the pairing screen.
        home.findViewById<android.view.View>(R.id.fab).tap()
        assertEquals(ConnectActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    /** J1: a stored login that has expired makes the launcher ask for a new one; "cancel" goes on to the home tabs. */
    @Test
    fun launcherAsksToLogInAgainWhenTheLoginExpired() {
        val server = FakeServer.start().apply { loginTokenTtl = 60 } // under AccountManager's 5-minute margin
        ServerManager.baseUrl = server.baseUrl
        server.login("Ann")
        PreferenceUtils.skipGuide = true
        val app = RuntimeEnvironment.getApplication()
        val connect = Robolectric.buildActivity(ConnectActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as ReloginDialog
        assertTrue(dialog.isShowing)
        dialog.cancelButton.tap()
        assertTrue(connect.isFinishing)
        assertEquals(TabActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        server.stop()
    }

    /** J33: a push notification's click opens the home tabs. */
    @Test
    fun pushClickOpensTheHomeTabs() {
        val push = Robolectric.buildActivity(MiPushActivity::class.java, Intent().putExtra("body", "{}")).setup().get()
        assertTrue(push.isFinishing)
        assertEquals(TabActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
