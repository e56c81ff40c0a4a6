package com.solritec.smartnote.activity

/**
 * Log tag for this file's messages.
 */
private const val TAG = "TabActivity"
