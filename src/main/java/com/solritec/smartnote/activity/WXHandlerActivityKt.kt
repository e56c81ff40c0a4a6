@file:JvmName("WXHandlerActivityKt")

package com.solritec.smartnote.activity

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Shared log tag for this package.
 */
internal const val TAG = "WXHandlerActivity"


/**
 * Formats the response fields for logging, separated by commas.
 */
internal val BaseResp.debugDescription
  get() = "$type, $errCode, $errStr, $transaction, $errStr"
