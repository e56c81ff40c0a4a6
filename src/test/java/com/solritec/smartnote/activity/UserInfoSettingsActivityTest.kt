/*
 * Logs a user in through a WeChat auth response served by a fake server, then opens the user-info
 * settings screen, checks the profile it shows and goes through the logout confirmation. Login has
 * to finish before the activity is built, since the assertions expect the logged-in profile right
 * after setup.
 */
package com.solritec.smartnote.activity

import android.app.AlertDialog
import android.content.DialogInterface
import com.solritec.api.ServerManager
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.LoginEvents
import com.solritec.smartnote.util.EventBusUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class UserInfoSettingsActivityTest {
    /**
     * Each test instance starts its own server and points the API at it before any test body runs.
     */
    private val server = FakeServer.start().also { ServerManager.baseUrl = it.baseUrl }

    @After fun tearDown() = server.stop()

    /** J23: the profile shows nickname, ID and gender; logging out ends the login and closes the page. */
    @Test
    fun profileShowsTheUserAndLogsOut() {
        val events = LoginEvents().also { EventBusUtils.register(it) }
        // The code the fake server issues for this user is handed over as if WeChat had returned
        // it.
        AccountManager.onWechatResp(SendAuth.Resp().apply { code = server.wechatCode("Ann", 2) })
        // Fails if no login event arrives within 10 seconds.
        assertTrue(events.posted.await(10, TimeUnit.SECONDS))
        EventBusUtils.unregister(events)

        val screen = Robolectric.buildActivity(UserInfoSettingsActivity::class.java).setup().get()
        // textView throws when no view shows the text, so each of these lookups is itself a check.
        screen.textView("Ann")
        screen.textView("ID: ${AccountManager.userInfo!!.showid}")
        screen.textView("女")
        screen.textView("注销账号").tap()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).tap()
        assertFalse(AccountManager.isLogin())
        assertTrue(screen.isFinishing)
    }
}
