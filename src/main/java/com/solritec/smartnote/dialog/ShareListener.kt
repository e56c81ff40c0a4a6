/*
 * Gives the user feedback on each stage of a Umeng share: every UMShareListener callback shows one
 * short toast with a fixed message, whatever platform is passed in.
 */
package com.solritec.smartnote.dialog

import android.content.Context
import android.widget.Toast
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

class ShareListener(private val context: Context) : UMShareListener {

    override fun onStart(platform: SHARE_MEDIA?) {
        Toast.makeText(context, "正在分享", Toast.LENGTH_SHORT).apply { show() }
    }

    override fun onResult(platform: SHARE_MEDIA?) {
        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).apply { show() }
    }

    override fun onCancel(platform: SHARE_MEDIA?) {
        Toast.makeText(context, "取消分享", Toast.LENGTH_SHORT).apply { show() }
    }

    /**
     * The throwable is not shown, so every failure gets the same message.
     */
    override fun onError(platform: SHARE_MEDIA?, throwable: Throwable?) {
        Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).apply { show() }
    }
}
