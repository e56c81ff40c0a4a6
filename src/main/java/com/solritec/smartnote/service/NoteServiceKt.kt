package com.solritec.smartnote.service

/**
 * File-private log tag; each service file defines its own TAG.
 */
private val TAG = "NoteService"

/**
 * 前台服务id
 */
private const val NOTIFICATION_FOREGROUND = 1
