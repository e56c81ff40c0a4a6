/*
 * Describes a shared paper: picture and paper URLs, timestamps, size, content and config string.
 */
package com.solritec.smartnote.cloud

class SharePaperInfo(
  val picUrl: String,
  val paperUrl: String,
  val paperCreateTime: Long,
  val paperLastModify: Long,
  val paperSize: Long,
  val paperContent: String,
  val paperConfig: String
) {
}
