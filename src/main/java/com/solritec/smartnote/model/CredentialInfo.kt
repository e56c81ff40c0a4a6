/*
 * Carries a user id plus access and login tokens with their TTLs.
 */
package com.solritec.smartnote.model

open class CredentialInfo(
        val uid: Long,
        val accessToken: String,
        val accessTokenTTL: Long,
        val loginToken: String,
        val loginTokenTTL: Long
)
