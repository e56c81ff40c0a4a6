/*
 * Builds a bottom-sheet share dialog for one paper with three tabs (note, image, GIF), each with a
 * row of action items. Each item passes the dialog and its dismiss callback to a click handler,
 * which calls back into the dialog's helpers. processImage and the two GIF builders run RxJava
 * Singles and pass the bitmap or GIF result to a consumer. notifyImageChange and sendImage then
 * register the saved file with the gallery or offer it to other apps. The tab views are lateinit
 * fields assigned while init builds the layout, so they exist only after construction.
 */
package com.solritec.smartnote.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.app.ShareCompat
import android.view.View
import com.solritec.smartnote.R
import com.solritec.smartnote.gif.GifUtils
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.provider.getUriForFile
import com.solritec.smartnote.util.bottomMenuItem
import com.solritec.smartnote.util.getScaledBitmap
import com.solritec.smartnote.util.plusBackground
import com.solritec.smartnote.util.withinDir
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Date
import org.jetbrains.anko.UI
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.space
import org.jetbrains.anko.textSizeDimen
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The paper is read once at construction for its thumbnail path, skin resource and ink file, so
 * later changes to the paper are not seen by these helpers.
 */
class ShareDialog(
        internal val fragment: Fragment,
        context: Context,
        private val paper: Paper
) : BottomSheetDialog(context) {

    /**
     * Assigning a new value runs the IndexObserver callback with this dialog, which switches the
     * selected tab and the visible layout.
     */
    internal var index by IndexObserver(0, 0, this)

    internal lateinit var noteTab: View
    internal lateinit var imageTab: View
    internal lateinit var gifTab: View
    internal lateinit var noteLayout: View
    internal lateinit var imageLayout: View
    internal lateinit var gifLayout: View

    /**
     * A single listener is shared by every share action.
     */
    internal val shareListener = ShareListener(context)

    /**
     * Starts as the constructor's paper but is a var, so handlers can swap it without touching the
     * private paper field.
     */
    internal var notePaper = paper
    private val thumbPath = paper.thumbPath
    /**
     * skinIndex is used as an ordinal into PaperSkin, so an index outside the enum's range throws
     * when the dialog is constructed.
     */
    private val paperSkinRes = PaperSkin.values()[paper.skinIndex].imageRes
    private val iinkFile = paper.getFile(context)

    init {
        val ui = context.UI {
            verticalLayout {
                topPadding = dip(22)
                backgroundResource = R.drawable.round_rect_solid_background

                linearLayout {
                    noteTab = textView {
                        textSizeDimen = R.dimen.text_size_tab
                        setTextColor(resources.getColorStateList(R.color.text_tab))
                        // Each click builds a new handler object bound to this dialog and invokes
                        // it with the clicked view.
                        onClick { NoteTabClick(this@ShareDialog)(it) }
                        text = "笔记"
                    }
                    space { }.lparams {
                        width = dip(35)
                        height = matchParent
                    }
                    imageTab = textView {
                        textSizeDimen = R.dimen.text_size_tab
                        setTextColor(resources.getColorStateList(R.color.text_tab))
                        onClick { ImageTabClick(this@ShareDialog)(it) }
                        text = "图片"
                    }
                    space { }.lparams {
                        width = dip(35)
                        height = matchParent
                    }
                    gifTab = textView {
                        textSizeDimen = R.dimen.text_size_tab
                        setTextColor(resources.getColorStateList(R.color.text_tab))
                        onClick { GifTabClick(this@ShareDialog)(it) }
                        text = "动图"
                    }
                }.lparams {
                    leftMargin = dip(24)
                }

                // The three tab layouts are stacked in one FrameLayout, and the index callback
                // decides which one is visible.
                frameLayout {
                    noteLayout = tabNote {
                        // The dialog's dismiss is passed down so each action can close the sheet
                        // itself after it starts its work.
                        dismiss()
                    }
                    imageLayout = tabImage {
                        dismiss()
                    }
                    gifLayout = tabGif {
                        dismiss()
                    }
                }
            }
        }

        setContentView(ui.view)

        // IndexObserver does not fire for its initial value. This assignment runs the
        // callback once to set the first tab's selection and visibility. It must come after the
        // tab views are built, because the lateinit views would throw if read earlier.
        index = 0
    }

    /**
     * The two note items use different margins; only the second has a right margin, which keeps
     * the row spaced at the end.
     */
    private fun _FrameLayout.tabNote(dismiss: () -> Unit) = linearLayout {
        bottomMenuItem(R.drawable.ic_discovery_share, "广场").lparams {
            topMargin = dip(10)
            bottomMargin = dip(10)
            leftMargin = dip(10)
        }.onClick { ShareNoteWorksLauncher(this@ShareDialog, dismiss)(it) }

        bottomMenuItem(R.drawable.ic_diagnosis, "诊断").lparams {
            topMargin = dip(10)
            bottomMargin = dip(10)
            leftMargin = dip(5)
            rightMargin = dip(5)
        }.onClick { ShareDialogTabNoteListener(this@ShareDialog, dismiss).invoke(it) }
    }

    internal fun showNoteErrorDialog(fragment: Fragment) {
        val instance = NoteExceptionFragment.newInstance(paper.createTime)
        // This uses the host fragment's own manager.
        instance.show(fragment.fragmentManager, "dialog")
        instance.setUploadBugListener(NoteErrorUploadListener(fragment))
    }

    private fun _FrameLayout.tabImage(dismiss: () -> Unit) = linearLayout {
        bottomMenuItem(R.drawable.ic_wechat_chat, "微信")
                .onClick { TabImageShareClick(this@ShareDialog, dismiss)(it) }
        bottomMenuItem(R.drawable.ic_wechat_moment, "朋友圈")
                .onClick { ShareImageToWeChatCircle(this@ShareDialog, dismiss)(it) }
        bottomMenuItem(R.drawable.ic_save_local, "保存图片")
                .onClick { ShareImageSaveAndNotify(this@ShareDialog, dismiss)(it) }
        bottomMenuItem(R.drawable.ic_share_more, "更多")
                .onClick { ShareImageSend(this@ShareDialog, dismiss)(it) }
    }

    /**
     * There is no subscribeOn here, so the callable runs on the thread that calls processImage. A
     * null scaled bitmap makes the !! throw inside the callable, and that error goes to
     * ImageErrorConsumer instead of the consumer.
     */
    internal fun processImage(consumer: (Bitmap) -> Unit) {
        Single.fromCallable {
            val resBitmap = context.getScaledBitmap(paperSkinRes,
                    IInkUtils.paperViewWidth, IInkUtils.paperViewHeight)!!
            val thumbBitmap = BitmapFactory.decodeFile(thumbPath)
            // The thumbnail is combined with the skin bitmap, which is scaled to the IInk paper
            // view size.
            thumbBitmap.plusBackground(resBitmap)
        }.subscribe(FunctionConsumer(consumer), ImageErrorConsumer(this))
    }

    private fun _FrameLayout.tabGif(dismiss: () -> Unit) = linearLayout {
        bottomMenuItem(R.drawable.ic_wechat_chat, "微信")
                .onClick { TabGifEmojiClick(this@ShareDialog, dismiss)(it) }
        bottomMenuItem(R.drawable.ic_save_local, "保存图片")
                .onClick { TabGifNotifyClick(this@ShareDialog, dismiss)(it) }
        bottomMenuItem(R.drawable.ic_share_more, "更多")
                .onClick { TabGifSendClick(this@ShareDialog, dismiss)(it) }
    }

    /**
     * A non-cancelable progress dialog is created first and handed to the start and done
     * callbacks. doFinally runs after either success or error, so that callback gets its chance to
     * close the dialog on both paths.
     */
    internal fun processGif(consumer: (Pair<File, Bitmap>) -> Unit) {
        val progressDialog = context.indeterminateProgressDialog("正在生成Gif").also {
            it.setCancelable(false)
        }
        // Work runs on the io scheduler; observeOn hands the result back to the main thread,
        // where the consumer's UI work runs.
        Single.fromCallable {
            // The file name is the current epoch time in milliseconds plus the .gif extension,
            // written under the public Pictures directory.
            val gifPath = "${Date().time}.gif"
            // If withinDir returns null, the !! throws inside the callable, and the error callback
            // shows a toast.
            val gifFile = gifPath.withinDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))!!
            val bitmapList = GifUtils.parseBitmap(context, iinkFile, paperSkinRes)
            // Every frame is assumed to share the first frame's size. An empty list makes first()
            // throw, which ends in the error toast.
            val (width, height) = bitmapList.first().let { b -> b.width to b.height }
            val screenWidth = context.resources.displayMetrics.widthPixels
            val screenHeight = context.resources.displayMetrics.heightPixels

            // The side chosen by screen orientation is fixed to 1000px, the other keeps the frame's aspect ratio
            if (screenWidth > screenHeight) {
                GifUtils.createGif(gifFile, bitmapList, 200, 1000,
                        ((1000 * (height.toFloat() / width)).toInt()))
            } else {
                GifUtils.createGif(gifFile, bitmapList, 200,
                        ((1000 * (width.toFloat() / height)).toInt()),
                        1000)
            }
            // The consumer receives the written file and the last frame, for example to use as a
            // preview.
            gifFile to bitmapList.last()
        }.subscribeOn(Schedulers.io())
                .doOnSubscribe(GifStartConsumer(this, progressDialog))
                .doFinally(GifDoneAction(this, progressDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FunctionConsumer(consumer), GifErrorConsumer(this))
    }


    /**
     * Same pipeline as processGif, but the GIF keeps the first frame's own width and height
     * instead of scaling one side to 1000, and errors go to a separate handler.
     */
    internal fun processOriginGif(consumer: (Pair<File, Bitmap>) -> Unit) {
        val progressDialog = context.indeterminateProgressDialog("正在生成Gif").also {
            it.setCancelable(false)
        }
        Single.fromCallable {
            val gifPath = "${Date().time}.gif"
            val gifFile = gifPath.withinDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))!!
            val bitmapList = GifUtils.parseBitmap(context, iinkFile, paperSkinRes)
            // As in processGif, an empty frame list throws here and is delivered to the error
            // handler.
            val (width, height) = bitmapList.first().let { b -> b.width to b.height }

            GifUtils.createGif(gifFile, bitmapList, 200,
                    width,
                    height)

            gifFile to bitmapList.last()
        }.subscribeOn(Schedulers.io())
                .doOnSubscribe(OriginGifStartConsumer(this, progressDialog))
                .doFinally(OriginGifDoneAction(this, progressDialog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FunctionConsumer(consumer), ProcessOriginGifErrorHandler<Unit>(this))
    }

    /**
     * Runs on the calling thread and only posts the toast back to the UI thread, so it can be
     * called from a background callable.
     */
    internal fun notifyImageChange(activity: Activity, image: File) = activity.run {
        // Adds the image to the MediaStore images table. The scan broadcast below targets the
        // file's parent directory so gallery apps pick up the new file.
        MediaStore.Images.Media.insertImage(contentResolver,
                image.absolutePath, image.name, null)
        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image.parentFile)))
        // The toast is posted to the UI thread.
        runOnUiThread(SaveImageToast(this, image))
    }

    /**
     * The type argument is passed straight to the share intent, so callers choose the MIME type
     * that fits the file they send.
     */
    internal fun sendImage(activity: Activity, image: File, type: String) = activity.run {
        val destIntent = ShareCompat.IntentBuilder.from(this)
                .setType(type)
                .setStream(getUriForFile(image))
                .setChooserTitle("打开图片")
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(destIntent)
    }
}
