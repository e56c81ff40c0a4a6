/*
 * Routes intents arriving at a WeChat callback activity by command type. For an auth response, the
 * intent goes through App.wxApi to a local handler, which logs the response, passes it to
 * AccountManager and finishes the activity. Every other command type falls through to the
 * inherited handling.
 */
package com.solritec.smartnote.activity

import android.content.Intent
import android.util.Log

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.umeng.socialize.weixin.view.WXCallbackActivity
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.App

private const val TAG = "WXHandlerActivity"

private val BaseResp.debugDescription
  get() = "$type, $errCode, $errStr, $transaction, $errStr"

abstract class WXHandlerActivity : WXCallbackActivity() {
  private val authHandler = object : IWXAPIEventHandler {
    override fun onResp(resp: BaseResp) {
      Log.d(TAG, "onResp ${resp.debugDescription}")
      // The cast relies on this handler being reached only from the command-type-1 branch of a().
      AccountManager.onWechatResp(resp as SendAuth.Resp)
      finish()
    }

    override fun onReq(req: BaseReq) {
      Log.d(TAG, "onReq $req")
    }
  }

  override fun a(intent: Intent?) {
    // Command type 1 is a WeChat auth response; everything else goes to the default handler
    if (intent!!.getIntExtra("_wxapi_command_type", 0) != 1) {
      super.a(intent)
    } else {
      App.wxApi.handleIntent(intent, authHandler)
    }
  }
}
