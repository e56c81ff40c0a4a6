/*
 * Shares the dialog's processed bitmap to WeChat Moments through the Umeng share SDK, with results
 * going to the dialog's share listener, then calls dismiss.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.view.View
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

internal class ShareImageToWeChatCircle(
    private val dialog: ShareDialog,
    private val dismiss: () -> Unit
) {

    operator fun invoke(view: View?) {
        val activity = view?.context as Activity
        dialog.processImage { bitmap ->
            ShareAction(activity)
                .withMedia(UMImage(activity, bitmap))
                .setCallback(dialog.shareListener)
                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                .share()
        }
        // dismiss is called as soon as processImage returns.
        dismiss()
    }
}
