/*
 * Holds an id and creation time, the same fields as NInfo, without deriving from it.
 */
package com.solritec.smartnote.cloud

open class SInfo(
  val id: Long,
  val createTime: Long
)
