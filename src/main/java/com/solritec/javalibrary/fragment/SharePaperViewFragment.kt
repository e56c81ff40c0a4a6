/*
 * Shows a shared paper as its thumbnail inside the activity's paper layout, with a bottom menu for
 * playback, text recognition and saving the picture. onActivityCreated reads the paper from the
 * activity intent, registers a broadcast receiver and asks ShareService to fetch the .pts file
 * into outPath. The receiver sets status when a broadcast for that same path arrives, and playback
 * waits for it. Saving first asks for storage permission, with results fed into
 * permissionResultSubject by onRequestPermissionsResult. It then lays the thumbnail over the paper
 * skin on an IO thread and writes a PNG. The receiver registered in onActivityCreated is removed
 * in onDestroy.
 */
package com.solritec.javalibrary.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.solritec.javalibrary.activity.SharePaperActivity
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.javalibrary.view.ShareDialog
import com.solritec.smartnote.R
import com.solritec.smartnote.activity.NotegraphActivity
import com.solritec.smartnote.iink.IInkUtils
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.service.ShareService
import com.solritec.smartnote.util.ActionUtils
import com.solritec.smartnote.util.PermissionRequest
import com.solritec.smartnote.util.bottomMenuItem
import com.solritec.smartnote.util.ensurePermission
import com.solritec.smartnote.util.getScaledBitmap
import com.solritec.smartnote.util.loadImage
import com.solritec.smartnote.util.plusBackground
import com.solritec.smartnote.util.withinDir

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.util.Date

import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI

class SharePaperViewFragment : Fragment() {
  companion object {
    const val TAG = "SharePaperViewFragment"
  }

  /**
   * Broadcasts for any other path are ignored, so only the download this fragment started can
   * change status. A missing "status" extra reads as false, which keeps playback blocked.
   */
  private val downloadPaperReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val path = intent.getStringExtra("path")
      if (outPath == path) {
        status = intent.getBooleanExtra("status", false)
      }
    }
  }

  /**
   * Used only by the dialog that setShareDialog builds. Each callback except onStart shows a toast
   * with the outcome.
   */
  private val shareListener = object : UMShareListener {
    override fun onStart(platform: SHARE_MEDIA) {
    }

    override fun onResult(platform: SHARE_MEDIA) {
      Toast.makeText(context!!, "成功了", Toast.LENGTH_LONG).show()
    }

    override fun onError(platform: SHARE_MEDIA, t: Throwable) {
      Toast.makeText(context!!, "失败" + t.message, Toast.LENGTH_LONG).show()
    }

    override fun onCancel(platform: SHARE_MEDIA) {
      Toast.makeText(context!!, "取消了", Toast.LENGTH_LONG).show()
    }
  }

  private lateinit var paper: SharedPaper
  private lateinit var paperView: View
  private lateinit var thumbView: ImageView
  /**
   * A BehaviorSubject keeps the latest (request code, grant result) pair. A subscriber that
   * attaches after the result arrived still receives it.
   */
  private val permissionResultSubject: BehaviorSubject<Pair<Int, Int>> = BehaviorSubject.create()
  /**
   * Stays empty until onActivityCreated builds the download path, so no broadcast can match before
   * then.
   */
  private var outPath = ""
  private var status: Boolean = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = UI {
    frameLayout {
      // paperLayout returns a builder that is applied to this frame layout
      paperView = (activity as SharePaperActivity).paperLayout {
        thumbView = imageView()
      }(this)
      (activity as SharePaperActivity)
        .bottomLayout {
          bottomMenuItem(R.drawable.ic_playback, "播放").onClick {
            // Playback needs all three at once: a successful download broadcast, a set path, and
            // the file actually present on disk.
            if (!status || outPath.isNullOrEmpty() || !File(outPath).exists()) {
              activity?.apply { Toast.makeText(this, "正在下载Paper文件，请稍等", Toast.LENGTH_SHORT).show() }
            } else {
              ActionUtils.openRenderingPaper(this@bottomLayout.context, outPath)
            }
          }
          bottomMenuItem(R.drawable.ic_text_recognize, "识别").onClick {
            Log.i("notelog", "onCreateView() convertedText: ${paper.convertedText}")
            // A null or empty recognized text shows a toast instead of opening the text screen.
            if (!paper.convertedText.isNullOrEmpty()) {
              NotegraphActivity.showText(activity!!, paper.convertedText)
            } else {
              activity?.apply { Toast.makeText(this, "识别不出文字", Toast.LENGTH_SHORT).show() }
            }
          }
          bottomMenuItem(R.drawable.ic_download_img, "下载").onClick {
            ensurePermission(PermissionRequest.WRITE_EXTERNAL_STORAGE, permissionResultSubject)
              // A denied request ends in an error after its wait: nothing is saved.
              .subscribe({
                processImage {
                  // The millisecond timestamp gives each save a distinct name, unless two saves
                  // fall in the same millisecond.
                  val imgFileName = "${Date().time}.png"
                  // The picture goes into the shared Pictures directory, and the result of
                  // withinDir is forced non-null.
                  val imgFile = imgFileName.withinDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))!!
                  imgFile.outputStream().use { output ->
                    it.compress(Bitmap.CompressFormat.PNG, 90, output)
                  }
                  // If the fragment has been detached by now, the file is still written but never
                  // registered with the gallery.
                  activity?.notifyImageChange(imgFile)
                }
              }, {})
          }
        }
    }
  }.view

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    when (requestCode) {
      // Only the storage-write request is forwarded to the subject. Other request codes go to the
      // default handling. An interrupted request has no results and counts as denied.
      PermissionRequest.WRITE_EXTERNAL_STORAGE.requestCode ->
        permissionResultSubject.onNext(requestCode to (grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED))
      else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    paper = SharedPaper.getExtras(activity!!.intent)
    Log.i("notelog", "onActivityCreated() ${paper.toString()}")

    context!!.registerReceiver(downloadPaperReceiver, IntentFilter("action_download_paper_file"))
    // The name comes from the two timestamps. For example, createTime 12 and shareTime 34 give
    // .../smartnote/bbs_temp/12_34.pts under the app's private files directory.
    outPath = context!!.filesDir.absolutePath + "/smartnote/bbs_temp/${paper.createTime}_${paper.shareTime}.pts"
    // This is the same string the receiver compares against, so the completion broadcast must
    // carry it unchanged as "path".
    ShareService.getSharePaperFile(context!!, paper.ptsFileName, outPath)

    (activity as SharePaperActivity).title = paper.description
    // Shows a loading drawable until the image arrives and an error drawable if loading fails.
    // Both the source and the decoded image are cached on disk.
    Glide.with(thumbView).load(paper.thumbFileName)
      .apply(
        RequestOptions()
          .placeholder(R.drawable.img_loading)
          .error(R.drawable.img_load_error)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
      ).into(thumbView)
    Glide.with(thumbView).loadImage(thumbView, paper.thumbFileName)
  }

  override fun onDestroy() {
    super.onDestroy()
    // This removes the receiver that onActivityCreated registered on the same context.
    context!!.unregisterReceiver(downloadPaperReceiver)
  }

  private fun processImage(onSuccess: ((Bitmap) -> Unit)?) {
    Log.i("notelog", "processImage() ${paper.thumbFileName}")
    Single
      .fromCallable {
        // get() blocks until the bitmap is ready, which is why this runs inside fromCallable on
        // Schedulers.io(). The thumbnail is sized to the paper view so it matches the skin bitmap.
        val remoteBmp = Glide.with(context!!)
          .asBitmap()
          .load(paper.thumbFileName)
          .into(IInkUtils.paperViewWidth, IInkUtils.paperViewHeight)
          .get()
        // skinIndex indexes PaperSkin.values(), so an out-of-range index throws here. The error
        // handler below catches it and shows the failure toast.
        val skinBmp = context
          ?.getScaledBitmap(PaperSkin.values()[paper.skinIndex].imageRes, IInkUtils.paperViewWidth, IInkUtils.paperViewHeight)!!
        remoteBmp.plusBackground(skinBmp)
      }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(onSuccess) {
        Log.i("notelog", "processImage() failed.", it)
        context?.runOnUiThread { context?.apply { Toast.makeText(this, "生成失败", Toast.LENGTH_SHORT).show() } }
      }
  }


  private fun Activity.notifyImageChange(image: File) {
    // Copies the saved file into the MediaStore image collection. The broadcast below then asks
    // for the parent directory to be scanned.
    MediaStore.Images.Media.insertImage(
      contentResolver,
      image.absolutePath,
      image.name,
      null
    )
    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(image.parentFile)))
    runOnUiThread {
      // The toast shows the full path of the saved file.
      Toast.makeText(this@notifyImageChange, "保存到${image.path}", Toast.LENGTH_SHORT).show()
    }
  }

  private fun setShareDialog(context: Context) {
    ShareDialog(context, paper, false, shareListener).show()
  }
}
