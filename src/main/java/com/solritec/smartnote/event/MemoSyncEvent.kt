/*
 * Carries one memo sync status, either progress or a final result.
 */
package com.solritec.smartnote.event

class MemoSyncEvent(val status: MemoSyncStatus)
