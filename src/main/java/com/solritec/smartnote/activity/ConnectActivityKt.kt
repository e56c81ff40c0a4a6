package com.solritec.smartnote.activity

/**
 * Log tag private to this file, so other files declare their own.
 */
private val TAG = "ConnectActivity"
