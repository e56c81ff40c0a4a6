/*
 * Models memo sync as progress (index of count) or a finished success flag.
 */
package com.solritec.smartnote.event

sealed class MemoSyncStatus {
    // 正在同步
    class Syncing(val index: Int, val count: Int) : MemoSyncStatus()

    // 同步完成
    class Synced(val success: Boolean) : MemoSyncStatus()
}
