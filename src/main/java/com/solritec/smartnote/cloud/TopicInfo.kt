/*
 * Topic record extending NInfo with a title, content, background and icon paths, and a visit
 * count.
 */
package com.solritec.smartnote.cloud

class TopicInfo (
        id: Long, createTime: Long,
        val content: String, val bgPath: String,
        val iconPath: String, val title: String,
        val visitCount: Int
        ): NInfo(id, createTime) {
}
