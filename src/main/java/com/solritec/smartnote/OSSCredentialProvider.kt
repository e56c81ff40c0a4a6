package com.solritec.smartnote

import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider
import com.alibaba.sdk.android.oss.common.utils.OSSUtils

/**
 * Signs object-storage requests for the logged-in user: the OSS SDK's HMAC-SHA1 signature with the
 * uid as key id and the current access token as secret, so no storage key ships in the app.
 */
class OSSCredentialProvider : OSSCustomSignerCredentialProvider() {
  override fun signContent(content: String): String =
      OSSUtils.sign(AccountManager.userInfo?.uid.toString(), AccountManager.fetchAccessToken() ?: "", content)
}
