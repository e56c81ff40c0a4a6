package com.solritec.smartnote.wxapi

import com.solritec.smartnote.activity.WXHandlerActivity

/**
 * The activity WeChat calls back by this fixed name; the handling is in WXHandlerActivity.
 */
class WXEntryActivity : WXHandlerActivity()
