package com.solritec.smartnote.service

/**
 * File-private log tag; each service file defines its own TAG.
 */
private val TAG = "ShareService"
