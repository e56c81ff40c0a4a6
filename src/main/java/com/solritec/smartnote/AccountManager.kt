/*
 * Keeps the signed-in user's record and two token timestamps in preferences, and drives WeChat
 * login and access-token refresh. login hands an auth request to WeChat, and the result arrives
 * later through onWechatResp. On success, that method posts the returned code plus device data to
 * the user service asynchronously, stores the returned user and stamps both token times.
 * fetchAccessToken returns the stored access token while it is still valid after the slot margin.
 * Otherwise it refreshes synchronously and reads the token again. Writes to userInfo and failed
 * login paths post a sticky login-state event.
 */
package com.solritec.smartnote

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log

import com.google.gson.Gson
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.solritec.api.ServerManager
import com.solritec.api.WooResp
import com.solritec.smartnote.event.UserEvent
import com.solritec.smartnote.exception.CredentialException
import com.solritec.smartnote.model.CredentialInfo
import com.solritec.smartnote.model.UserInfo
import com.solritec.smartnote.util.EventBusUtils
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.support.Preference

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import pub.devrel.easypermissions.EasyPermissions

private const val TAG = "AccountManager"

object AccountManager {

  // Safety margin subtracted from token lifetimes before treating them as expired
  private val slot =
      if (BuildConfig.FLAVOR == "light") TimeUnit.SECONDS.toMillis(5) else TimeUnit.MINUTES.toMillis(5)

  /**
   * Epoch millis of the last login or refresh. The default 0 makes a stored user count as expired.
   */
  private var loginTokenUpdated by Preference("loginTokenUpdated", 0L)

  private var accessTokenUpdated by Preference("accessTokenUpdated", 0L)

  /**
   * Gson JSON of the current UserInfo. An empty string means no user is stored.
   */
  private var _userInfo by Preference("userInfo", "")

  var userInfo: UserInfo?
    get() = Gson().fromJson(_userInfo, UserInfo::class.java)
    private set(value) {
      _userInfo = if (value == null) "" else Gson().toJson(value) ?: ""
      EventBusUtils.postSticky(UserEvent.LoginStateChange) //User login state change
    }

  fun isLogin(): Boolean = userInfo.let { it != null && !isExpired(it) }

  /**
   * True only when a user is stored but its login token is past expiry. With no user, both this
   * and isLogin are false.
   */
  val needLogin: Boolean get() = userInfo.let { it != null && isExpired(it) }

  fun login(): Boolean {
    Log.i(TAG, "login")
    // Returns only whether the request was handed to WeChat.
    return App.wxApi.sendReq(SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      state = "CN"
    })
  }

  fun logout() {
    Log.i(TAG, "logout")
    userInfo = null
  }

  /**
   * Built once, on first use, so the IMEI is included only if the permission was already granted
   * at that moment.
   */
  private val systemData: Map<String, String> by lazy {
    val deviceName = BluetoothAdapter.getDefaultAdapter()?.name ?: Settings.Global.getString(
        App.appContext.contentResolver,
        Settings.Global.DEVICE_NAME
    )
    val data = mutableMapOf(
        "deviceToken" to deviceName,
        "sysVer" to Build.VERSION.RELEASE,
        "appVer" to "v1.7.7"
    )
    data["macAddr"] = BluetoothAdapter.getDefaultAdapter()?.address ?: ""

    if (EasyPermissions.hasPermissions(App.appContext, PermissionRequest.READ_PHONE_STATE.permission)) {
      val tm = App.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      val imei = tm.deviceId
      data["imei"] = imei
    }
    data
  }

  /**
   * Example with loginTokenTTL 3600 in the full flavor: the TTL is 3,600,000 ms and slot is
   * 300,000 ms, so a token stamped at T counts as expired after T + 55 minutes.
   */
  private fun isExpired(userInfo: UserInfo): Boolean = loginTokenUpdated +
      TimeUnit.SECONDS.toMillis(userInfo.loginTokenTTL) < System.currentTimeMillis() + slot

  fun onWechatResp(resp: SendAuth.Resp) {
    Log.d(TAG, "SendAuth.Resp ${resp.getDebugDescription()}")
    if (resp.errCode != BaseResp.ErrCode.ERR_OK)
      EventBusUtils.postSticky(UserEvent.LoginStateChange) //Auth failed or cancelled
    else requestLoginToken(resp.code)
  }

  private fun requestLoginToken(code: String) {
    val requestUrl = "${ServerManager.userServiceUrl}/users/login/wechat"
    // The map `+` lets systemData entries win on any duplicate key.
    val data = Gson().toJson(mapOf("code" to code, "appId" to 5) + systemData)
    val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
    val request = Request.Builder().url(requestUrl).post(body).build()
    // The callback runs on an OkHttp background thread, not the caller's.
    OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
      override fun onResponse(call: Call, response: Response) {
        val respStr = response.body()?.string()
        val resp: WooResp
        try {
          resp = WooResp.parse(respStr)
        } catch (e: Exception) {
          Log.d(TAG, "WooResp.parse error: $respStr")
          EventBusUtils.postSticky(UserEvent.LoginStateChange) //Exception
          return
        }
        // Only the first entity is used. An empty list throws here, inside the callback.
        val userInfo = Gson().fromJson(resp.entities.first(), UserInfo::class.java)
        Log.d(TAG, "$userInfo")
        // Both timestamps are set before userInfo, so listeners to the setter's event see the
        // fresh times.
        loginTokenUpdated = System.currentTimeMillis()
        accessTokenUpdated = System.currentTimeMillis()
        this@AccountManager.userInfo = userInfo
      }

      override fun onFailure(call: Call, e: IOException) {
        Log.d(TAG, "onFailure $e")
        EventBusUtils.postSticky(UserEvent.LoginStateChange) //Exception
      }
    })
  }

  /**
   * Returns null when no user is stored or when the token is within slot of its TTL.
   */
  private fun getAccessToken(): String? {
    return userInfo?.takeIf {
      accessTokenUpdated + TimeUnit.SECONDS.toMillis(it.accessTokenTTL) >
          System.currentTimeMillis() + slot
    }?.accessToken
  }

  @Throws(Throwable::class)
  fun fetchAccessToken(): String? {
    val accessToken = getAccessToken()
    // The result of run is ignored, and the token is read again after the refresh. A
    // CredentialException propagates when no user is stored.
    return accessToken ?: refreshAccessToken().run { getAccessToken() }
  }

  @Throws(Throwable::class)
  private fun refreshAccessToken() {
    Log.i(TAG, "refreshAccessToken")
    userInfo?.also {
      val requestUrl = "${ServerManager.userServiceUrl}/auth/accessToken"
      val inputData = mapOf(
          "uid" to it.uid,
          "appId" to 5,
          "loginToken" to it.loginToken,
          "accessToken" to it.accessToken,
          "op" to "refresh"
      )
      val entity = Gson().toJson(inputData)
      val postJson = postJson(requestUrl, entity)
      // On a parse failure the block returns early, after reporting to Bugly. Because the block
      // still yields the non-null user, no exception is thrown, the old credentials stay, and
      // fetchAccessToken returns null.
      val resp = try {
        WooResp.parse(postJson)
      } catch (e: Exception) {
        Log.d(TAG, "WooResp.parse error: $postJson")
        CrashReport.postCatchedException(e)
        return@also
      }
      val newCredential = Gson().fromJson(resp.entities.first(), CredentialInfo::class.java)
      // The setter posts its event before the timestamps below are updated.
      userInfo = it.refresh(newCredential)
      loginTokenUpdated = System.currentTimeMillis()
      accessTokenUpdated = System.currentTimeMillis()
    } ?: throw CredentialException()
  }

  @Throws(IOException::class)
  private fun postJson(url: String, json: String): String? {
    val client = OkHttpClient.Builder().build()
    val mediaType = MediaType.parse("application/json; charset=utf-8")
    val body = RequestBody.create(mediaType, json)
    val request = Request.Builder().url(url).post(body).build()
    return client.newCall(request).execute().body()?.string()
  }
}

/**
 * Used only for the debug log in onWechatResp.
 */
private fun SendAuth.Resp.getDebugDescription(): String = "$state, $url, $lang, $country"

/**
 * The 4 little-endian bytes of this Int, the form in which the pad is handed the user's showid.
 */
fun Int.toByteArray(): ByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this).array()
