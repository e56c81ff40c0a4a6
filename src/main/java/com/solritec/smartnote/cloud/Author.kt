/*
 * Holds an author's gender code, nickname and avatar string for shared posts.
 */
package com.solritec.smartnote.cloud

class Author(
    val gender: Int,
    val nickname :String,
    val avatar :String
)
