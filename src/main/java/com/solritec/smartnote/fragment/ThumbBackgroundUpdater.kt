/*
 * Renders the chosen paper skin at paper-view size, saves it as a thumbnail file named by the
 * current milliseconds under filesDir/thumbnail, and then records its path and a new modification
 * time on the fragment's paper inside a Realm transaction.
 */
package com.solritec.smartnote.fragment

import com.solritec.smartnote.App
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.getScaledBitmap
import java.io.File
import java.util.Date
import org.jetbrains.anko.runOnUiThread

class ThumbBackgroundUpdater(
        private val fragment: PaperComposeFragment,
        private val skinIndex: Int
) : Runnable {
    override fun run() {
        val scaledBitmap = fragment.activity!!.getScaledBitmap(
                PaperSkin.values()[skinIndex].imageRes,
                IInkUtils.paperViewWidth,
                IInkUtils.paperViewHeight
        )!!

        // 生成缩略图文件
        val thumbnailFile = File(fragment.activity!!.filesDir, "thumbnail").run {
            // If the directory is missing and cannot be created, thumbnailFile is null, so no
            // image is saved and thumbPath is set to null.
            if (exists() || mkdirs())
                File(this, "${Date().time}")
            else null
        }

        thumbnailFile?.let { fragment.iInkHelper.saveThumbnail(it, scaledBitmap) }
        // The Realm transaction is posted to the UI thread instead of running on the thread that
        // calls run.
        App.appContext.runOnUiThread {
            fragment.realm.beginTransaction()
            fragment.paper!!.thumbPath = thumbnailFile?.path
            fragment.paper!!.modifyTime = System.currentTimeMillis()
            fragment.realm.commitTransaction()
        }
    }

}
