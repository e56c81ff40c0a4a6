package com.solritec.smartnote.activity

import android.content.Intent
import android.widget.LinearLayout
import com.solritec.smartnote.R
import com.solritec.smartnote.fragment.NoteBrowseFragment
import com.solritec.smartnote.util.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TabActivityTest {
    /** J1: once the guide is done, the launcher opens the home tabs (notes first); the button opens pairing while no pad is connected. */
    @Test
    fun launcherOpensTheHomeTabs() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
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

    /** J33: a push notification's click opens the home tabs. */
    @Test
    fun pushClickOpensTheHomeTabs() {
        val push = Robolectric.buildActivity(MiPushActivity::class.java, Intent().putExtra("body", "{}")).setup().get()
        assertTrue(push.isFinishing)
        assertEquals(TabActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
