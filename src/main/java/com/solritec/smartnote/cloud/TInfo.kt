/*
 * Holds an id and creation time, the same fields as NInfo and SInfo.
 */
package com.solritec.smartnote.cloud

open class TInfo(
  val id : Long,
  val createTime: Long
)
