package com.solritec.smartnote.service

/**
 * Declared const, so it is a compile-time constant usable in annotations.
 */
private const val TAG = "SyncService"
