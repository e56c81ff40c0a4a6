/*
 * Pairs a share's background, held as a string, with its last-modified time.
 */
package com.solritec.smartnote.cloud

class ShareConfig (
        val background: String,
        val lastModified: Long
)
