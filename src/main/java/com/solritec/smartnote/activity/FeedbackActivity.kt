/*
 * Opens a feedback web page titled in the toolbar's center slot and sends it the signed-in user's
 * profile and device details as a form post. Creation asks for the phone-state permission through
 * ensurePermission, which is handed the subject that onRequestPermissionsResult feeds. Once that
 * chain settles, the device id, or an empty string on any error, is passed to load on the UI
 * thread. load posts only when AccountManager has user info.
 */
package com.solritec.smartnote.activity

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.R
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.ensurePermission
import io.reactivex.Single
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.BehaviorSubject
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.webView

class FeedbackActivity : ToolbarActivity() {
    companion object {
        const val TAG = "FeedbackActivity"
    }

    /**
     * Carries (request code, grant result) pairs from onRequestPermissionsResult to
     * ensurePermission; a BehaviorSubject also hands the latest pair to a subscriber that arrives
     * after it was emitted.
     */
    private val permissionResultSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title text view is built detached and then placed in the toolbar's center slot.
        centerView = AnkoContextImpl(this, this, false).apply {
            textView {
                textColorResource = R.color.white
                setTextSize(20f)
                text = "建议与反馈"
            }
        }.view

        relativeLayout {
            webView = webView {
                settings.apply {
                    javaScriptEnabled = true
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                    loadWithOverviewMode = true
                    domStorageEnabled = true
                    setSupportZoom(true)
                }
            }.lparams(matchParent, matchParent)
        }

        // A denied permission and a failure to read the device id both take the onErrorReturnItem
        // path, so the page still loads with an empty imei.
        ensurePermission(PermissionRequest.READ_PHONE_STATE, permissionResultSubject)
                .andThen(Single.fromCallable {
                    (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId
                })
                .onErrorReturnItem("")
                .subscribeBy { deviceId ->
                    runOnUiThread {
                        load(deviceId)
                    }
                }
    }

    fun load(deviceId: String) {
        // Without user info nothing is posted and the web view stays blank.
        AccountManager.userInfo?.run {
            // Each map entry renders as key=value, so the body reads like
            // nickname=…&avatar=…&openid=…, with the values written as they are.
            val params = mapOf(
                    "nickname" to nickname,
                    "avatar" to avatar,
                    "openid" to showid.toString(),
                    "clientInfo" to "com.solritec.smartnote",
                    "clientVersion" to "v1.7.7",
                    "os" to "Android",
                    "osVersion" to android.os.Build.VERSION.RELEASE,
                    "netType" to getNetworkType(this@FeedbackActivity),
                    "imei" to deviceId
            ).entries.joinToString("&").toByteArray()
            // postUrl sends the bytes as the body of a POST request rather than as a query string.
            webView.postUrl("https://support.qq.com/product/YOUR_PRODUCT_ID", params)
        }
    }

    private fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        val info = manager.activeNetworkInfo
        // With no active network, or one without a type name, the page is sent an empty type.
        return info?.typeName ?: ""
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Other request codes fall through to the superclass handling below.
        if (requestCode == PermissionRequest.READ_PHONE_STATE.requestCode) {
            // Only the first grant result is forwarded; an interrupted request delivers none and counts
            // as denied. Handled requests return without reaching super.
            permissionResultSubject.onNext(requestCode to (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED))
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
