/*
 * Immutable record of a user's ids, tokens with their TTLs, and profile fields.
 */
package com.solritec.smartnote

data class UserInfo(
        val uid: Long,
        val showid: Long,
        val accessToken: String,
        val accessTokenTTL: Long,

        val loginToken: String,
        val loginTokenTTL: Long,

        val nickname: String,
        val avatar: String,
        val gender: Int) {
    companion object {
        /**
         * Codes for the gender field; the constructor accepts any Int without checking it against
         * these.
         */
        const val GENDER_UNKNOWN = 0
        const val GENDER_MALE = 1
        const val GENDER_FEMALE = 2
    }
}
