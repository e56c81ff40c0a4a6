/*
 * Pairs a note's integer background value with its last-modified time.
 */
package com.solritec.smartnote.cloud

class NoteConfig(val background: Int, val lastModified: Long) {
}
