/*
 * Shared id and creation-time base for NoteInfo, ShareInfo and TopicInfo.
 */
package com.solritec.smartnote.cloud

open class NInfo(
  val id: Long,
  val createTime: Long
)
