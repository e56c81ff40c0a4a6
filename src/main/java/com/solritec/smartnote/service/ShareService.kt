/*
 * Runs share-related work for notes as an IntentService. The companion helpers build an Intent
 * with an action and extras and start the service, and onHandleIntent dispatches on that action.
 * Both upload paths need a logged-in account and first fetch the storage config. Then a share
 * record is created, and its id is used to upload the thumbnail and after that the paper file, in
 * that order. Downloads and deletes are passed to ShareManager and SyncManager, and a download's
 * result is sent back as a broadcast.
 */
package com.solritec.smartnote.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.tencent.bugly.crashreport.CrashReport
import com.solritec.javalibrary.bean.SharedPaper
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.ShareManager
import com.solritec.smartnote.StorageManager
import com.solritec.smartnote.SyncManager
import com.solritec.smartnote.cloud.ShareConfig
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.model.PaperSkin
import com.solritec.smartnote.util.PreferenceUtils
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import java.io.File
import org.jetbrains.anko.intentFor

private val TAG = "ShareService"

/**
 * IntentService handles queued intents one at a time on a worker thread named by the constructor
 * argument.
 */
class ShareService : IntentService("notebird") {

    override fun onHandleIntent(intent: Intent?) {
        Log.i("notebird", "onHandleIntent $intent")
        if (intent == null) return
        // A missing action returns at once, and an action with no matching branch does nothing.
        when (intent.action ?: return) {
            ACTION_GET_SHARES -> {
            }
            ACTION_UPLOAD_SHARE_PAPER -> {
                Log.i("notebird", "isLogin : " + AccountManager.isLogin() + ", isCloudSyncEnabled : " + PreferenceUtils.prefSettings.isCloudSyncEnabled)
                // When no account is logged in the upload is dropped silently; the cloud-sync
                // setting is only logged, never checked.
                if (!AccountManager.isLogin()) {
                    return
                }

                // getExtras reads what the companion's uploadShareFile(context, sharedPaper)
                // stored with setExtras, so the two must stay in step.
                val sharedPaper = SharedPaper.getExtras(intent)

                // uploadShareFile(sharedPaper) is called here while the chain is built, but its
                // Completable is only subscribed after fetchStorageConfig completes.
                StorageManager.fetchStorageConfig()
                        .andThen(uploadShareFile(sharedPaper))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            Log.d("notebird", "ACTION_UPLOAD_SHARE_PAPER onComplete")
                            // deleteOnExit only asks for deletion when the VM ends, not now; the
                            // success and error paths both do this for the two temporary files.
                            File(sharedPaper.thumbFileName).deleteOnExit()
                            File(sharedPaper.ptsFileName).deleteOnExit()
                            // The toast shows at most the first 5 characters of the description:
                            // an 8-character description shows 5 of them, and a 3-character one
                            // shows all 3.
                            var len = sharedPaper.description.length
                            if (len > 5)
                                len = 5
                            Toast.makeText(this, "作品: <<${sharedPaper.description.substring(0, len)}>> 分享成功", Toast.LENGTH_SHORT).show()
                        }, { e ->
                            Log.d("notebird", "ACTION_UPLOAD_SHARE_PAPER onError", e)
                            // Failures are reported to the crash reporter as well as shown to the
                            // user.
                            CrashReport.postCatchedException(e)
                            File(sharedPaper.thumbFileName).deleteOnExit()
                            File(sharedPaper.ptsFileName).deleteOnExit()
                            var len = sharedPaper.description.length
                            if (len > 5)
                                len = 5
                            Toast.makeText(this, "作品: <<${sharedPaper.description.substring(0, len)}>> 分享失败", Toast.LENGTH_SHORT).show()
                        })
            }
            ACTION_UPLOAD_SHARE_FILE -> {
                Log.i("notebird", "isLogin : " + AccountManager.isLogin() + ", isCloudSyncEnabled : " + PreferenceUtils.prefSettings.isCloudSyncEnabled)
                if (!AccountManager.isLogin()) {
                    return
                }
                // A missing "paper_key" becomes 0, which then matches a paper whose createTime is
                // 0, or none at all.
                val paperKey = intent.getLongExtra("paper_key", 0)
                Log.e("notebird", "upload share file paperKey : $paperKey")
                // content goes to a non-null String parameter, so a missing "content" extra fails
                // when the deferred call runs and reaches the error callback.
                val content = intent.getStringExtra("content")
                Log.e("notebird", "upload share file paperKey : $paperKey")
                // defer delays the Realm lookup until the config fetch completes, and turns
                // exceptions thrown while building the chain into onError. There is no observeOn,
                // so the callbacks run on whatever thread finishes the work.
                StorageManager.fetchStorageConfig()
                        .andThen(Completable.defer { uploadShareFile(paperKey, content) })
                        .subscribe({
                            Log.d("notebird", "fetchConfig onComplete")
                        }) { error ->
                            Log.d("notebird", "fetchConfig onError $error")
                            CrashReport.postCatchedException(error)
                        }
            }
            ACTION_GET_HOT_NEWS_LIST -> {
                val startindex = intent.getIntExtra("startindex", 0)
                val recordnum = intent.getIntExtra("recordnum", 0)
            }

            ACTION_DOWNLOAD_PAPER_FILE -> {
                val paperName = intent.getStringExtra("paper_name")

                val outPath = intent.getStringExtra("outPath")

                ShareManager.downloadSharePaper(paperName, outPath)
                        .subscribe({
                            Log.d("notebird", "down file onComplete")
                            // The result broadcast reuses ACTION_DOWNLOAD_PAPER_FILE as its
                            // action, carries the same outPath as "path", and carries "status"
                            // true on success or false on failure.
                            val intentForward = Intent()
                            intentForward.action = ACTION_DOWNLOAD_PAPER_FILE
                            intentForward.putExtra("path", outPath)
                            intentForward.putExtra("status", true)
                            sendBroadcast(intentForward)
                        }) { error ->
                            Log.d("notebird", "down file onError $error")
                            val intentForward = Intent()
                            intentForward.action = ACTION_DOWNLOAD_PAPER_FILE
                            intentForward.putExtra("path", outPath)
                            intentForward.putExtra("status", false)
                            sendBroadcast(intentForward)
                            CrashReport.postCatchedException(error)
                        }
            }
            // A missing remote id is passed as 0L; errors go only to the crash reporter.
            ACTION_DELETE_PAPER -> SyncManager.deleteNote(intent.getLongExtra(EXTRA_REMOTE_ID, 0L))
                    .subscribe({ Log.d("notebird", "deletePaper onComplete") }) { error -> CrashReport.postCatchedException(error) }
            TEST -> {
            }
        }
    }

    /**
     * Reads one Paper by createTime from the default Realm and copies the fields it needs into
     * locals. It returns a Completable that creates the share, then uploads the thumbnail, then
     * uploads the paper file.
     */
    fun uploadShareFile(paperKey: Long, content: String): Completable {
        // The Realm is closed before return, so every field is copied first; the lambdas capture
        // only those locals, never the managed paper.
        val realm = Realm.getDefaultInstance()
        val paper = realm.where(Paper::class.java).equalTo("createTime", paperKey).findFirst()

        Log.e("notebird", "upload share file createTime : " + paper?.createTime)

        // If no paper has this createTime, or it lacks a thumbPath or fileName, the exception is
        // thrown while the chain is being built; onHandleIntent defers the call, so it reaches the
        // onError callback. A missing "paper_key" extra looks up createTime 0.
        val thumbPath = paper?.thumbPath ?: throw NullPointerException()
        val thumbUri = Uri.fromFile(File(thumbPath))
        // The remote thumbnail name is the last path segment plus ".png": "/x/abc" gives
        // "abc.png", and "/x/abc.png" gives "abc.png.png".
        val thumbName = thumbUri.lastPathSegment + ".png"
        val fileName = paper.fileName ?: throw NullPointerException()
        val filePath = paper.getFile(this).path
        val modifyTime = paper.modifyTime
        val convertedText = paper.convertedText
        // skinIndex indexes PaperSkin.values(), so an index outside that range throws here. The
        // share time is the current clock.
        val shareConfig = ShareConfig(PaperSkin.values()[paper.skinIndex].imageUrl, System.currentTimeMillis())
        val shareUploadCompletable = ShareManager.createShare(paper.createTime, content)
                .flatMapCompletable { sInfo ->
                    val thumbRemotePath = ShareManager.shareConfig.prefix + thumbName
                    Log.e("notebird", "upload share file thumbRemotePath : " + thumbPath)
                    // Upload progress values are ignored; only completion matters
                    ShareManager.uploadPaperThumb(thumbName, thumbPath, sInfo.id).flatMapCompletable {
                        Completable.complete()
                    }.andThen(ShareManager.uploadPaperFile(fileName, filePath, sInfo.id, thumbRemotePath, modifyTime, convertedText, shareConfig)).flatMapCompletable {
                        Completable.complete()
                    }
                }
        realm.close()
        return shareUploadCompletable
    }

    /**
     * Builds the same create-then-thumbnail-then-file chain from a SharedPaper instead of Realm.
     * Here the remote file name is the pts file's last path segment, modifyTime comes from
     * createTime, and shareTime both keys createShare and goes into ShareConfig.
     */
    fun uploadShareFile(sharedPaper: SharedPaper): Completable {

        Log.e("notebird", "upload share file createTime : " + sharedPaper.ptsFileName)

        val thumbPath = sharedPaper.thumbFileName
        val thumbUri = Uri.fromFile(File(thumbPath))
        val thumbName = thumbUri.lastPathSegment + ".png"
        val fileName = sharedPaper.ptsFileName
        val fileUri = Uri.fromFile(File(fileName))
        // For example "/a/b/note.pts" gives "note.pts"; the full ptsFileName is still used as the
        // local path.
        val remoteFileName = fileUri.lastPathSegment
        val filePath = sharedPaper.ptsFileName
        val modifyTime = sharedPaper.createTime
        val convertedText = sharedPaper.convertedText
        val shareConfig = ShareConfig(PaperSkin.values()[sharedPaper.skinIndex].imageUrl, sharedPaper.shareTime)
        return ShareManager.createShare(sharedPaper.shareTime, sharedPaper.description)
                .flatMapCompletable { sInfo ->
                    val thumbRemotePath = ShareManager.shareConfig.prefix + thumbName
                    Log.e("notebird", "upload share file thumbRemotePath : " + thumbPath)
                    ShareManager.uploadPaperThumb(thumbName, thumbPath, sInfo.id).flatMapCompletable {
                        Completable.complete()
                    }.andThen(ShareManager.uploadPaperFile(remoteFileName, filePath, sInfo.id, thumbRemotePath, modifyTime, convertedText, shareConfig)).flatMapCompletable {
                        Completable.complete()
                    }
                }
    }

    companion object {

        private const val ACTION_GET_SHARES = "action_get_shares"
        private const val ACTION_UPLOAD_SHARE_PAPER = "action_upload_share_paper"
        private const val ACTION_UPLOAD_SHARE_FILE = "action_upload_share_file"
        private const val ACTION_DELETE_PAPER = "DELETE_PAPER"
        private const val EXTRA_REMOTE_ID = "REMOTE_ID"
        private const val ACTION_GET_HOT_NEWS_LIST = "action_get_hot_news_list"
        const val ACTION_DOWNLOAD_PAPER_FILE = "action_download_paper_file"

        /**
         * Each helper below only builds an Intent and starts the service; results come back
         * through callbacks, toasts or broadcasts, never as a return value.
         */
        fun uploadShareFile(context: Context, paperKey: Long, content: String) {
            context.startService(context.intentFor<ShareService>().setAction(ACTION_UPLOAD_SHARE_FILE).putExtra("paper_key", paperKey).putExtra("content", content))
        }

        fun uploadShareFile(context: Context, sharedPaper: SharedPaper) {
            val intent = context.intentFor<ShareService>().setAction(ACTION_UPLOAD_SHARE_PAPER)
            SharedPaper.setExtras(intent, sharedPaper)
            context.startService(intent)
        }

        fun getShares(context: Context, flag: String) {
            context.startService(context.intentFor<ShareService>().setAction(ACTION_GET_SHARES).putExtra("flag", flag))
        }

        fun getSharePaperFile(context: Context, paperName: String, outPath: String) {
            // Anko's intentFor puts each pair in as an Intent extra under the given key.
            context.startService(context.intentFor<ShareService>("paper_name" to paperName, "outPath" to outPath).setAction(ACTION_DOWNLOAD_PAPER_FILE))
        }

        fun deletePaper(context: Context, remoteId: Long) {
            context.startService(context.intentFor<ShareService>(EXTRA_REMOTE_ID to remoteId).setAction(ACTION_DELETE_PAPER))
        }

        fun getHotNewsList(context: Context, startindex: Int, recordnum: Int) {
            context.startService(context.intentFor<ShareService>("startindex" to startindex, "recordnum" to recordnum).setAction(ACTION_GET_HOT_NEWS_LIST))
        }

        private const val TEST = "TEST"
        fun test(context: Context, path: String) {
            context.startService(context.intentFor<ShareService>("path" to path).setAction(TEST))
        }
    }
}
