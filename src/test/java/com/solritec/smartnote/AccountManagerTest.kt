/*
 * Drives AccountManager's WeChat login against a FakeServer and checks what it stores. answer
 * registers a LoginEvents subscriber, hands AccountManager a WeChat response and blocks until the
 * first LoginStateChange event, so each test sees the outcome of its login attempt before it
 * asserts. FakeServer.login builds a successful response from the code the server issues for a
 * nickname. Each test instance starts its own server, and ServerManager is pointed at it before
 * the test runs.
 */
package com.solritec.smartnote

import com.solritec.api.ServerManager
import com.solritec.smartnote.event.UserEvent
import com.solritec.smartnote.exception.CredentialException
import com.solritec.smartnote.util.EventBusUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.FakeServer

class LoginEvents {
    /**
     * A count of one is released by the first login event; later events leave it at zero.
     */
    val posted = CountDownLatch(1)
    @Subscribe fun on(e: UserEvent.LoginStateChange) = posted.countDown()
}

/** Hands WeChat's answer [resp] to AccountManager and waits for the login attempt to end (its login event). */
private fun answer(resp: SendAuth.Resp) {
    val event = LoginEvents()
    // Registered before the response is handed on, so an event posted at once is not missed.
    EventBusUtils.register(event)
    try {
        AccountManager.onWechatResp(resp)
        assertTrue("no login event", event.posted.await(10, TimeUnit.SECONDS))
    } finally {
        // In finally, so a failed wait does not leave the subscriber on the bus for later tests.
        EventBusUtils.unregister(event)
    }
}

/** Logs [nickname] in as WeChat's answer would, through AccountManager, and waits for the login event. */
fun FakeServer.login(nickname: String) =
    answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = wechatCode(nickname) })

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest {
    // JUnit makes a new instance for each test, so each test gets a server of its own.
    private val server = FakeServer.start()

    @Before fun setUp() { ServerManager.baseUrl = server.baseUrl }
    @After fun tearDown() = server.stop()

    @Test fun loginFromWechatCodeStoresTheUser() {
        server.login("Ann")
        assertTrue(AccountManager.isLogin())
        assertEquals("Ann", AccountManager.userInfo!!.nickname)
    }

    @Test fun aCancelledOrRefusedLoginEndsTheAttemptWithNoUser() {
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertFalse(AccountManager.isLogin())
        answer(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-not-issued" }) // the server refuses it
        assertFalse(AccountManager.isLogin())
    }

    @Test fun expiredLoginAsksForANewOne() {
        server.loginTokenTtl = 60 // under the 5-minute margin: expired at once
        server.login("Ann")
        assertFalse(AccountManager.isLogin())
        // isLogin is false both with no login and with an expired one; needLogin being true is
        // what marks the expired case.
        assertTrue(AccountManager.needLogin)
    }

    @Test fun accessTokenRefreshesWhenDue() {
        // With a 60-second access token the token is due at once; the 7200-second TTL set next
        // makes the server issue a different token on refresh.
        server.accessTokenTtl = 60
        server.login("Ann")
        val old = AccountManager.userInfo!!.accessToken
        server.accessTokenTtl = 7200
        val fresh = AccountManager.fetchAccessToken()
        assertNotEquals(old, fresh)
        assertTrue(AccountManager.isLogin())
        StorageManager.fetchStorageConfig().blockingAwait() // the server takes the new token
        assertEquals(3, StorageManager.ossConfigs.size)
    }

    @Test(expected = CredentialException::class)
    fun accessTokenNeedsAStoredUser() {
        // No login happens in this test, so there is no stored user.
        AccountManager.fetchAccessToken()
    }
}
