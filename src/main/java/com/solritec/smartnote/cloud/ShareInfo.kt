/*
 * Shared-post record built on NInfo, with like state, a nullable like count, content, and nested
 * paper and author details.
 */
package com.solritec.smartnote.cloud

class ShareInfo(id: Long, createTime: Long,
                val lastModify: Long, val likeCount: Int?,
                val shareContent: String, val like: Boolean,
                val paper: SharePaperInfo,
                val author: Author,
                ) : NInfo(id, createTime){
}
