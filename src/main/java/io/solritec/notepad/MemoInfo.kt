/*
 * Memo metadata: byte size, creation time, and which part of how many.
 */
package io.solritec.notepad

data class MemoInfo(
    val sizeInByte: Long,
    val createdAt: Long,
    val partIndex: Int,
    val partCount: Int
)
