/*
 * Keeps local Paper records in Realm in step with remote notes, but only while the user is logged
 * in and cloud sync is enabled. The companion helpers start the service with one of two actions:
 * delete a remote note by id, or run a full sync. A full sync fetches the storage config, pages
 * through the remote notes, then starts an upload pass and a download pass. Each pass subscribes
 * its own Rx chain and reports errors to CrashReport. After each transfer, the matching Paper row,
 * found again by createTime, gets its remote fields written back in a Realm transaction.
 */
package com.solritec.smartnote.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.tencent.bugly.crashreport.CrashReport
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.StorageManager
import com.solritec.smartnote.SyncManager
import com.solritec.smartnote.cloud.NInfo
import com.solritec.smartnote.cloud.NoteConfig
import com.solritec.smartnote.cloud.NoteInfo
import com.solritec.smartnote.iink.IInkParser
import com.solritec.smartnote.model.Paper
import com.solritec.smartnote.util.PreferenceUtils
import com.solritec.smartnote.util.useCompletableAction
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.rxkotlin.toObservable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmResults
import org.jetbrains.anko.intentFor
import java.io.File

private const val TAG = "SyncService"

class SyncService : IntentService("SyncService") {

    companion object {
        /**
         * onHandleIntent compares the intent action against these private strings, so only intents
         * built by the companion helpers are acted on.
         */
        private val ACTION_FETCH_CONFIG = "FETCH_CONFIG"
        private val ACTION_DELETE_PAPER = "DELETE_PAPER"
        private val EXTRA_REMOTE_ID = "REMOTE_ID"

        fun fetchConfig(context: Context) {
            context.startService(context.intentFor<SyncService>()
                    .setAction(ACTION_FETCH_CONFIG))
        }

        /**
         * The id travels as a Long extra; onHandleIntent reads it back with 0L as the default.
         */
        fun deletePaper(context: Context, remoteId: Long) {
            context.startService(context.intentFor<SyncService>(EXTRA_REMOTE_ID to remoteId)
                    .setAction(ACTION_DELETE_PAPER))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.i("SyncService", "onHandleIntent $intent")
        // Both actions are dropped without any notice when the user is logged out or sync is off,
        // so nothing is queued for later.
        if (!AccountManager.isLogin() || !PreferenceUtils.prefSettings.isCloudSyncEnabled)
            return
        when (intent?.action) {
            ACTION_DELETE_PAPER -> {
                // An intent without the extra sends 0L to deleteNote.
                SyncManager.deleteNote(intent!!.getLongExtra(EXTRA_REMOTE_ID, 0L))
                        .subscribe({
                            Log.d("SyncService", "deletePaper onComplete")

                        }, { throwable ->
                            Log.d("SyncService", "deletePaper onError $throwable")
                            // Failures are only logged and reported; the deletion is not retried
                            // here.
                            CrashReport.postCatchedException(throwable)
                        })
            }
            ACTION_FETCH_CONFIG -> {
                // andThen makes remote listing wait for the storage config, and a config failure
                // skips the whole sync and goes to the error handler.
                StorageManager.fetchStorageConfig()
                        .andThen(listNotesFrom(0))
                        .flatMapCompletable { noteInfos ->
                            Realm.getDefaultInstance().useCompletableAction {
                                // Every local Paper is loaded. Uploads are started before
                                // downloads, but each pass completes on its own schedule.
                                val realmResults = it.where(Paper::class.java).findAll()
                                Log.d("SyncService", "local count ${realmResults.size}, remote count ${noteInfos.size}")

                                // 1. 逐一比较Local和Remote，上传没有的/本地比远端更新的
                                uploadIfNecessary(realmResults, noteInfos)

                                // 2. 比较Remote和Local，下载没有的/远端比本地更新的数据
                                downloadIfNecessary(noteInfos, realmResults)
                            }
                        }
                        .subscribe({
                            Log.d("SyncService", "fetchConfig onComplete")

                        }, { t ->
                            Log.d("SyncService", "fetchConfig onError $t")
                            CrashReport.postCatchedException(t)
                        })

            }
        }
    }

    /**
     * Lists the remote notes from offset on, 100 a page, until a page comes back short.
     */
    private fun listNotesFrom(offset: Int): Single<List<NoteInfo>> = SyncManager.listNotes(0L, offset, 100)
            .flatMap { page -> if (page.size < 100) Single.just(page) else listNotesFrom(offset + 100).map { page + it } }

    /**
     * 下载需要更新的Note
     * 情形:
     *      1. 本地不存在该note
     *      2. 远端的最后修改时间比本地新
     */
    private fun downloadIfNecessary(noteInfos: List<NoteInfo>, realmResults: RealmResults<Paper>) {
        // A remote note is queued when no paper matches or the paper is older. For example, remote
        // lastModify 200 against local modifyTime 150 is downloaded, while equal times are
        // skipped.
        val toDownload: MutableList<NoteInfo> = mutableListOf()
        // Remote notes are matched to local papers by remoteId, or by createTime as uploads match
        // them, so a paper whose remoteId was never stored is not taken as absent here.
        noteInfos.forEach { noteInfo ->
            realmResults.find { p -> p.remoteId == noteInfo.id || p.createTime == noteInfo.createTime }.let { paper ->
                if (paper == null || paper.modifyTime < noteInfo.lastModify)
                    toDownload.add(noteInfo)
            }
        }
        Log.d("SyncService", "toDownload count ${toDownload.count()}")
        // flatMapCompletable runs the downloads concurrently, and with default error handling one
        // failing download ends the whole pass.
        toDownload.toObservable()
                .flatMapCompletable { noteInfo ->
                    val createTime = noteInfo.createTime
                    // The file goes to the path derived from createTime, the same key later used
                    // to find the Paper row.
                    SyncManager.downloadPrivate(noteInfo.name, Paper.getFileBy(this, createTime))
                            .flatMapCompletable { Completable.complete() }
                            .andThen(Completable.fromAction {
                                val parser = IInkParser()
                                // The package must be opened before export and closed after. On
                                // failure it is closed quietly and the original error is rethrown,
                                // which fails this note's Completable.
                                try {
                                    parser.openPackage(Paper.getFileBy(this, createTime))
                                    parser.exportPaper(createTime)
                                    parser.closePackage()
                                } catch (e: Throwable) {
                                    // close quietly so the original error is the one rethrown
                                    try {
                                        parser.close()
                                    } catch (ignored: Throwable) {
                                    }
                                    throw e
                                }
                                // On success the parser is closed only after closePackage has run.
                                parser.close()
                                // A fresh Realm instance is opened because Realm instances and
                                // results are bound to their thread, and this action runs on an io
                                // thread.
                                Realm.getDefaultInstance().use { realm ->
                                    val paper = realm.where(Paper::class.java)
                                            .equalTo("createTime", createTime)
                                            .findFirst()
                                    realm.executeTransaction {
                                        // If no Paper with this createTime is found, the
                                        // transaction runs but changes nothing.
                                        paper?.remoteId = noteInfo.id
                                        // Copying the remote lastModify makes both times equal, so
                                        // the next sync neither downloads nor uploads this note
                                        // again unless one side changes.
                                        paper?.modifyTime = noteInfo.lastModify
                                    }
                                }
                            }.subscribeOn(Schedulers.io()))
                }
                .subscribe({
                    Log.d("SyncService", "download onComplete")

                }, { t ->
                    Log.d("SyncService", "download onError")
                    CrashReport.postCatchedException(t)
                })

    }

    /**
     * 上传需要更新的Paper
     * 情形:
     *      1. 远端不存在该paper
     *      2. 本地的最后修改时间比远端新
     */
    private fun uploadIfNecessary(realmResults: RealmResults<Paper>, noteInfos: List<NoteInfo>) {
        val toUpload: MutableList<Pair<Paper, NoteInfo?>> = mutableListOf();
        // Papers whose file is missing on disk are never uploaded, even if they have no remote
        // copy.
        realmResults.filter { paper -> File(paper.getFile(this).path).exists() }
                .forEach { paper ->
                    noteInfos.find { noteInfo -> noteInfo.createTime == paper.createTime }.let { noteInfo ->
                        if (noteInfo == null || noteInfo.lastModify < paper.modifyTime) {
                            toUpload.add(paper to noteInfo)
                        }
                    }
                }
        Log.d("SyncService", "toUpload count ${toUpload.count()}")
        toUpload.toObservable()
                .flatMapCompletable { pair ->
                    val (paper, noteInfo) = pair
                    // A null thumbPath or fileName throws inside flatMapCompletable, which ends
                    // the whole upload pass.
                    val thumbPath = paper.thumbPath!!
                    // The remote thumbnail name is the local file's last path segment plus ".png",
                    // so ".../thumb_42" becomes "thumb_42.png".
                    val thumbRemoteName = Uri.fromFile(File(thumbPath)).lastPathSegment + ".png"
                    val fileName = paper.fileName!!
                    val filePath = paper.getFile(this).path
                    // Plain values are copied out of the managed Paper here, before the
                    // asynchronous chain, because Realm objects cannot be read from other threads.
                    val modifyTime = paper.modifyTime
                    val convertedText = paper.convertedText
                    // The config carries the paper's skin index and the time of this upload.
                    val config = NoteConfig(paper.skinIndex, System.currentTimeMillis())
                    val createTime = paper.createTime
                    // reuse the remote note if it exists, otherwise create one
                    val single = noteInfo?.let { Single.just(it as NInfo) } ?: SyncManager.createNote(paper.createTime)
                    single.flatMapCompletable { nInfo ->
                        val thumbRemotePath = SyncManager.privateConfig.prefix + thumbRemoteName
                        // upload thumbnail
                        SyncManager.uploadPaperThumb(thumbRemoteName, thumbPath, nInfo.id)
                                .flatMapCompletable { Completable.complete() }
                                // upload paper file
                                .andThen(SyncManager.uploadPaperFile(fileName, filePath, nInfo.id, thumbRemotePath,
                                        modifyTime,
                                        convertedText,
                                        config
                                ))
                                .flatMapCompletable { Completable.complete() }
                                // update remote id
                                .andThen(Completable.fromAction {
                                    // The Paper is found again by createTime in a new instance,
                                    // since the earlier one belongs to the thread that loaded it.
                                    Realm.getDefaultInstance().use { realm ->
                                        val storedPaper = realm.where(Paper::class.java)
                                                .equalTo("createTime", createTime)
                                                .findFirst()

                                        realm.executeTransaction {
                                            // Only remoteId is written back; modifyTime is left as
                                            // it was.
                                            storedPaper?.remoteId = nInfo.id
                                        }
                                    }
                                })
                    }
                }
                .subscribe({
                    Log.d("SyncService", "upload onComplete")

                }, { t ->
                    Log.d("SyncService", "upload onError: ${t.message}")
                    // Any failure in the thumbnail upload, the file upload or the remote-id write
                    // lands here, and later pairs in the pass may not be uploaded.
                    CrashReport.postCatchedException(t)
                })
    }

}
