/*
 * Pairs memo metadata with the pen pointers belonging to it.
 */
package io.solritec.notepad

data class MemoData(
    val memoInfo: MemoInfo,
    val pointers: Array<NotePenPointer>
)
