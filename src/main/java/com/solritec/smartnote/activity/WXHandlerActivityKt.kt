@file:JvmName("WXHandlerActivityKt")

package com.solritec.smartnote.activity

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Formats the response fields for logging, separated by commas.
 */
internal val BaseResp.debugDescription
  get() = "$type, $errCode, $errStr, $transaction, $errStr"
