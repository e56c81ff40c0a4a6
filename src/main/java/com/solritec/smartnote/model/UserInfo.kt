/*
 * Adds profile data to the inherited credential fields: show id, nickname, avatar and gender.
 */
package com.solritec.smartnote.model

class UserInfo(
        uid: Long,
        val showid: Int,
        accessToken: String,
        accessTokenTTL: Long,
        loginToken: String,
        loginTokenTTL: Long,

        val nickname: String,
        val avatar: String,
        val gender: Int
) : CredentialInfo(uid, accessToken, accessTokenTTL, loginToken, loginTokenTTL) {

    /**
     * Builds a new UserInfo that takes the id and every token field from credentialInfo and keeps
     * this object's showid, nickname, avatar and gender. This object is left unchanged.
     */
    fun refresh(credentialInfo: CredentialInfo) = UserInfo(credentialInfo.uid, showid,
            credentialInfo.accessToken, credentialInfo.accessTokenTTL,
            credentialInfo.loginToken, credentialInfo.loginTokenTTL,
            nickname, avatar, gender)

    companion object {
        // Gender codes, where 0 means unknown.
        const val GENDER_UNKNOWN = 0
        const val GENDER_MALE = 1
        const val GENDER_FEMALE = 2
    }
}
