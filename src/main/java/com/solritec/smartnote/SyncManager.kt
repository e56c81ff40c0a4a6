package com.solritec.smartnote

/**
 * Private to this file, so it does not clash with StorageManager's TAG.
 */
private const val TAG = "SyncManager"
