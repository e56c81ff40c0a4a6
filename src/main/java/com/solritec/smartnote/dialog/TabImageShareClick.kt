/*
 * Shares the dialog's processed image to WeChat: the UMImage built from processImage's result
 * serves as its own thumbnail, and dialog.shareListener gets the callbacks.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.view.View
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage

internal class TabImageShareClick(private val dialog: ShareDialog, private val dismiss: () -> Unit) : (View?) -> Unit {

    override fun invoke(view: View?) {
        // A null view fails this cast, since Activity is non-null.
        val activity = view?.context as Activity
        dialog.processImage {
            val image = UMImage(activity, it)
            image.setThumb(image)
            ShareAction(activity)
                    .withMedia(image)
                    .setCallback(dialog.shareListener)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .share()
        }
        dismiss()
    }
}
