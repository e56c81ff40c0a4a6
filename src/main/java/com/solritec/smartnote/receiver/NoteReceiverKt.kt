package com.solritec.smartnote.receiver

/**
 * File-private log tag, visible only to code in this file.
 */
private val TAG = "NoteReceiver"
