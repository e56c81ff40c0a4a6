/*
 * Shares the dialog's GIF to WeChat as an emoji: processGif hands over a file and bitmap pair, the
 * file becomes the UMEmoji and the bitmap its thumbnail, and dialog.shareListener gets the
 * callbacks.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.view.View
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMEmoji
import com.umeng.socialize.media.UMImage
import java.io.File

internal class TabGifEmojiClick(private val dialog: ShareDialog, private val dismiss: () -> Unit) : (View?) -> Unit {

    override fun invoke(view: View?) {
        val activity = view?.context as Activity
        dialog.processGif {
            val (file, bitmap) = it
            val emoji = UMEmoji(activity, File(file.path))
            emoji.setThumb(UMImage(activity, bitmap))
            ShareAction(activity)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(emoji)
                    .setCallback(dialog.shareListener)
                    .share()
        }
        // Runs once processGif returns, whether or not its callback has fired.
        dismiss()
    }
}
