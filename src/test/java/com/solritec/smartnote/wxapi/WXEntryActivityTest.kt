/*
 * A Robolectric test that sends a WeChat login answer through the SDK's MMessageActV2, the way the
 * WeChat app would. It takes the Intent that Robolectric records as started and builds
 * WXEntryActivity from it. It then waits up to 10 s for a login event and checks that the activity
 * is finishing and the account holds the user the fake server issued the code for.
 */
package com.solritec.smartnote.wxapi

import android.os.Bundle
import com.solritec.api.ServerManager
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.LoginEvents
import com.solritec.smartnote.util.EventBusUtils
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.FakeServer

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, already set as
     * the base URL before the test body runs.
     */
    private val server = FakeServer.start().also { ServerManager.baseUrl = it.baseUrl }

    @After fun tearDown() = server.stop()

    /** J22: WeChat's login answer reaches WXEntryActivity, which logs in at the server and closes. */
    @Test
    fun wechatAuthAnswerLogsIn() {
        val app = RuntimeEnvironment.getApplication()
        // What the WeChat app sends back: the SendAuth.Resp, its token and checksum, to <package>.wxapi.WXEntryActivity.
        val answer = Bundle().apply {
            // The code comes from the fake server for user Ann, so the login can only succeed
            // against that server.
            SendAuth.Resp().apply { code = server.wechatCode("Ann") }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        MMessageActV2.send(app, MMessageActV2.Args().apply { targetPkgName = app.packageName; content = "weixin://sendresp"; bundle = answer })
        // MMessageActV2.send starts an activity; the assertion below checks that it targets this
        // app's WXEntryActivity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)

        val events = LoginEvents().also { EventBusUtils.register(it) }
        val activity = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        // await returns false after 10 s with no event, which fails the test.
        assertTrue(events.posted.await(10, TimeUnit.SECONDS))
        // Unregisters the listener so it does not stay registered on the event bus after this
        // test.
        EventBusUtils.unregister(events)
        assertTrue(activity.isFinishing)
        assertTrue(AccountManager.isLogin())
        assertEquals("Ann", AccountManager.userInfo!!.nickname)
    }
}
