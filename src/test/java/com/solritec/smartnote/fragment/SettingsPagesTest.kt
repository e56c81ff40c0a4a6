/*
 * Opens SettingsActivity on the page named by its fragment_tag extra, then works the software
 * page, the about page and the feedback screen as a user would. Settings are checked through
 * PreferenceUtils.prefSettings. Tests that need a logged-in user start a FakeServer, point
 * ServerManager.baseUrl at it before login(), and stop the server when done. page() returns the
 * activity controller rather than the activity, so a test can finish the lifecycle itself.
 */
package com.solritec.smartnote.fragment

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.WebView
import android.widget.CompoundButton
import com.solritec.api.ServerManager
import com.solritec.smartnote.activity.FeedbackActivity
import com.solritec.smartnote.activity.NoteIntroductionActivity
import com.solritec.smartnote.login
import com.solritec.smartnote.activity.SettingsActivity
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.PressureThreshold
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.setField
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * The controller is returned so the pressure check can run pause, stop and destroy before
     * reading the saved value.
     */
    private fun page(tag: String) = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java).putExtra("fragment_tag", tag)).setup()

    @Test
    fun cloudSyncShowsTheBackupRowWhichNeedsALoginAndThePenPressureIsSaved() {
        val controller = page("SoftwareSettingsFragment")
        val screen = controller.get().screen
        val backup = screen.text("点击云备份")!!
        // The backup row is already laid out but hidden until cloud sync is switched on.
        assertEquals(false, backup.isShown)
        // find searches depth-first, so the switch is the first CompoundButton on the page; idle()
        // runs the click's posted work.
        screen.first<CompoundButton>().performClick(); idle()
        assertTrue(PreferenceUtils.prefSettings.isCloudSyncEnabled)
        assertTrue(backup.isShown)
        screen.tap("点击云备份")
        // Without a login, tapping the backup row only shows a toast.
        assertEquals("请登录", ShadowToast.getTextOfLatestToast())

        // The seek bar is set by the threshold's raw value, and the stored setting is read as the
        // enum after the page is destroyed.
        screen.first<IndicatorSeekBar>().setProgress(PressureThreshold.Heavy.rawValue)
        controller.pause().stop().destroy()
        assertEquals(PressureThreshold.Heavy, PreferenceUtils.prefSettings.pressureThreshold)
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheInstructionsButFeedbackNeedsALogin() {
        val screen = page("AboutSettingsFragment").get().screen
        // The version text is matched literally, so it must follow the version name the page
        // shows.
        assertNotNull(screen.text("v1.7.7"))
        screen.tap("使用说明")
        val help = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(NoteIntroductionActivity::class.java.name, help.component!!.className)
        val web = Robolectric.buildActivity(NoteIntroductionActivity::class.java, help).setup().get().screen.first<WebView>()
        assertEquals("file:///android_asset/note_help.html", shadowOf(web).lastLoadedUrl)
        // open() throws if the help page is missing from assets, so this checks that the loaded
        // URL has a file behind it.
        RuntimeEnvironment.getApplication().assets.open("note_help.html").close()
        screen.tap("建议与反馈")
        assertEquals("请先登录再来进行反馈吧", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun feedbackOpensForALoggedInUser() {
        val server = FakeServer.start()
        ServerManager.baseUrl = server.baseUrl
        server.login("Ann")
        val app = RuntimeEnvironment.getApplication()
        // The phone-state permission is granted up front, so the feedback screen does not stop to
        // ask for it.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        // A phone's network has a type name, which the page is sent; Robolectric's default has none.
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, true).also { setField(it, "mTypeName", "WIFI") })
        // With a login, the feedback row starts FeedbackActivity instead of showing the login
        // toast.
        page("AboutSettingsFragment").get().screen.tap("建议与反馈")
        val next = shadowOf(app).nextStartedActivity
        assertEquals(FeedbackActivity::class.java.name, next.component!!.className)
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, next).setup().get()
        assertNotNull(feedback.window.decorView.text("建议与反馈"))
        server.stop()
    }

    @Test
    fun feedbackOpensWithNoNetworkAndAnInterruptedPermissionAsk() {
        val server = FakeServer.start()
        ServerManager.baseUrl = server.baseUrl
        server.login("Ann")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        // No active network at all, unlike the Wi-Fi case above.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Built without an intent, the screen must still open and show its title.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        assertNotNull(feedback.window.decorView.text("建议与反馈"))
        // An interrupted request is answered with no results.
        feedback.onRequestPermissionsResult(PermissionRequest.READ_PHONE_STATE.requestCode, arrayOf(), intArrayOf())
        server.stop()
    }
}
