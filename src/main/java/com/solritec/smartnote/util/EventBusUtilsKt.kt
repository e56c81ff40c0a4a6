package com.solritec.smartnote.util

/**
 * File-private, so it is visible only within this file.
 */
private val TAG = "EventBusUtils"
