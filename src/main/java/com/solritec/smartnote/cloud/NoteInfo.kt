/*
 * Note record that adds a name and a last-modify time to NInfo.
 */
package com.solritec.smartnote.cloud

class NoteInfo(id: Long, createTime: Long,
               val name: String, val lastModify: Long) : NInfo(id, createTime) {
}
