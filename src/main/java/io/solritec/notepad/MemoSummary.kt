/*
 * Memo count plus capacity figures, each null unless supplied.
 */
package io.solritec.notepad

data class MemoSummary(
    val memoCount: Int,
    val totalCapacity: Long? = null,
    val freeCapacity: Long? = null,
    val usedCapacity: Long? = null
)
