/*
 * Talks to the note server and to the private object-storage bucket to list, create and delete
 * notes and to move note files up and down. REST calls go through OkHttp with the access token
 * from AccountManager. They answer through RxJava only after WooResp.parse accepts the reply. File
 * transfers use the OSS client against the Private endpoint that StorageManager.fetchStorageConfig
 * stored, and report progress as (bytes done, total) pairs. Uploads attach callback parameters so
 * the storage service posts file metadata to the server, and the server's answer to that callback
 * decides success.
 */
package com.solritec.smartnote

import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.solritec.api.ServerManager
import com.solritec.api.WooResp
import com.solritec.smartnote.cloud.NInfo
import com.solritec.smartnote.cloud.NoteConfig
import com.solritec.smartnote.cloud.NoteFileType
import com.solritec.smartnote.cloud.NoteInfo
import com.solritec.smartnote.exception.CredentialException
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Okio

private const val TAG = "SyncManager"

object SyncManager {
  /**
   * minModifyTime, offset and limit become starttime, startindex and recordnum, so offset 20 with
   * limit 10 asks for up to ten records starting at index 20.
   */
  fun listNotes(minModifyTime: Long, offset: Int, limit: Int): Single<List<NoteInfo>> {
    Log.i("SyncManager", "listNotes minModifyTime($minModifyTime), offset($offset), limit($limit)")
    // Unlike the other calls, the token is fetched and the URL built when listNotes is called, not
    // on subscription. A failed token fetch is only logged and leaves accessToken null.
    return try {
      AccountManager.fetchAccessToken() ?: throw CredentialException()
    } catch (e: Exception) {
      Log.d("SyncManager", e.message)
      null
    }.let { accessToken ->
      val url = HttpUrl.parse(ServerManager.objectStorageUrl + "/storage/users/" + AccountManager.userInfo!!.uid + "/notes")!!.newBuilder()
          .addQueryParameter("accessToken", accessToken)
          .addQueryParameter("starttime", minModifyTime.toString())
          .addQueryParameter("startindex", offset.toString())
          .addQueryParameter("recordnum", limit.toString())
          .build()
      Single.create { emitter ->
        OkHttpClient.Builder().build().newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            val result = response.body()?.string()
            val wooResp = try {
              // A reply that WooResp.parse rejects ends the Single with the parse error. The
              // return keeps onSuccess from also firing.
              WooResp.parse(result)
            } catch (e: Exception) {
              Log.d("SyncManager", "WooResp.parse error: $result")
              emitter.onError(e)
              return
            }
            emitter.onSuccess(Gson().fromJson(wooResp.data["notes"], Array<NoteInfo>::class.java).toList())
          }

          override fun onFailure(call: Call, e: IOException) {
            Log.d("SyncManager", "onFailure $e")
            emitter.onError(e)
          }
        })
      }
    }
  }

  /**
   * Resolved on first use from StorageManager.ossConfigs and then cached, so fetchStorageConfig
   * must have completed before. first throws if no Private endpoint is stored, and a failed lazy
   * init is tried again on the next access.
   */
  val privateConfig: StorageManager.Endpoint by lazy { StorageManager.ossConfigs.first { it.type == StorageManager.Endpoint.SpaceType.Private } }
  /**
   * Built once from the cached private endpoint; it takes its credentials from
   * StorageManager.provider.
   */
  private val privateOssClient by lazy { OSSClient(App.appContext, privateConfig.endpoint, StorageManager.provider) }

  /**
   * Emits (bytesWritten, totalSize) pairs while the object downloads. It then writes the content
   * to outFile and completes.
   */
  fun downloadPrivate(objectKey: String, outFile: File): Observable<Pair<Long, Long>> {
    Log.i("SyncManager", "downloadPrivate")
    return Observable.create { emitter ->
      val request = GetObjectRequest(privateConfig.bucket, objectKey).apply {
        setProgressListener(OSSProgressCallback<GetObjectRequest> { request, bytesWritten, totalSize ->
          Log.d("SyncManager", "onProgress $request, $bytesWritten, $totalSize")
          emitter.onNext(bytesWritten to totalSize)
        })
      }
      privateOssClient.asyncGetObject(request, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
        override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult?) {
          Log.d("SyncManager", "onSuccess $request, $result")
          // With a null result nothing is written, but the stream still completes.
          if (result != null) {
            try {
              Okio.buffer(Okio.sink(outFile)).use { sink ->
                sink.writeAll(Okio.source(result.objectContent))
              }
            } catch (e: IOException) {
              // A failed write ends the stream with its error.
              emitter.onError(e)
              return
            }
          }
          emitter.onComplete()
        }

        override fun onFailure(request: GetObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
          Log.d("SyncManager", "onFailure $request, $clientException, $serviceException")
          // Prefers the client-side exception, then the service one, and falls back to a generic
          // error when both are null.
          emitter.onError(clientException ?: serviceException ?: RuntimeException("Unknown"))
        }
      })
    }
  }

  // create note in server
  fun createNote(createTime: Long): Single<NInfo> {
    Log.i("SyncManager", "createNote")
    // The token is fetched on subscription; if it is missing, the throw inside create becomes
    // onError.
    return Single.create { emitter ->
      val accessToken = AccountManager.fetchAccessToken() ?: throw CredentialException()
      val url = ServerManager.objectStorageUrl + "/storage/users/" + AccountManager.userInfo?.uid + "/notes"
      val reqBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(mapOf("accessToken" to accessToken, "createTime" to createTime)))
      val request = Request.Builder().url(url).post(reqBody).build()
      OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
          val result = response.body()?.string()
          val wooResp = try {
            WooResp.parse(result)
          } catch (e: Exception) {
            Log.d("SyncManager", "WooResp.parse error: $result")
            emitter.onError(e)
            return
          }
          emitter.onSuccess(Gson().fromJson(wooResp.data["note"], NInfo::class.java))
        }

        override fun onFailure(call: Call, e: IOException) {
          Log.d("SyncManager", "onFailure $e")
          emitter.onError(e)
        }
      })
    }
  }

  // upload paper file with thumb name, modify time, recognized content and config as callback info
  fun uploadPaperFile(remoteName: String, localPath: String, noteId: Long, thumbRemotePath: String, modifyTime: Long, recognized: String, noteConfig: NoteConfig): Observable<Pair<Long, Long>> {
    // The paper fields go through the same two helpers as the common fields, so they reach both
    // the callback body and the callback variables.
    val (queryParams, varParams) = buildCommonInfo(noteId, NoteFileType.Points)
    val paperInfo = mapOf(
        "picName" to thumbRemotePath,
        "lastModify" to modifyTime.toString(),
        "content" to recognized,
        "cfg" to Gson().toJson(noteConfig)
    )
    return uploadNoteFile(remoteName, localPath, paperInfo.toXParams() + queryParams, paperInfo.toXVars() + varParams)
  }

  /**
   * Thumbnails carry only the common device, user and note fields, tagged with the OutlineDrawing
   * file type.
   */
  fun uploadPaperThumb(remoteName: String, localPath: String, noteId: Long): Observable<Pair<Long, Long>> {
    val (queryParams, varParams) = buildCommonInfo(noteId, NoteFileType.OutlineDrawing)
    return uploadNoteFile(remoteName, localPath, queryParams, varParams)
  }

  private fun buildCommonInfo(noteId: Long, noteFileType: NoteFileType): Pair<Map<String, String>, Map<String, String>> {
    // filetype is the server-assigned number that fetchStorageConfig stored for this NoteFileType.
    val paramMap = mapOf(
        "phone" to Build.MODEL,
        "system" to "Android ${Build.VERSION.RELEASE}",
        "uid" to AccountManager.userInfo?.uid.toString(),
        "appid" to "5",
        "filetype" to StorageManager.noteFileTypes[noteFileType.key].toString(),
        "noteid" to noteId.toString()
    )
    // For "uid" to "42" this yields parameters {"uid" to "x:uid"} and variables {"x:uid" to "42"}.
    // toQuery then renders the first as uid=${x:uid}, which the storage service fills in from the
    // second.
    return paramMap.toXParams() to paramMap.toXVars()
  }

  /**
   * Keeps each key and replaces its value with an x:-prefixed copy of the key, naming the custom
   * callback variable.
   */
  private fun Map<String, String>.toXParams() = mapValues { "x:${it.key}" }

  /**
   * Keeps each value and prefixes its key with x:, the form OSS expects for custom callback
   * variables.
   */
  private fun Map<String, String>.toXVars() = mapKeys { "x:${it.key}" }

  private fun uploadNoteFile(remoteName: String, localPath: String, callbackQueryParams: Map<String, String>, callbackVars: Map<String, String>): Observable<Pair<Long, Long>> {
    Log.i("SyncManager", "uploadNoteFile $remoteName, $localPath, $callbackQueryParams, $callbackVars")
    // Uploads localPath to the private bucket under the endpoint prefix plus remoteName. It emits
    // progress pairs until the server's callback reply has been checked.
    return Observable.create { emitter ->
      val request = PutObjectRequest(privateConfig.bucket, privateConfig.toKey(remoteName), localPath).apply {
        val callbackUrl = ServerManager.objectStorageUrl + privateConfig.callback
        // The system variables are appended after the custom fields, so the body ends with
        // filename=${object}&etag=${etag}&size=${size}.
        val callbackBody = (callbackQueryParams + mapOf("filename" to "object", "etag" to "etag", "size" to "size")).toQuery()
        callbackParam = mapOf("callbackUrl" to callbackUrl, "callbackBody" to callbackBody)
        this.callbackVars = callbackVars
        progressCallback = OSSProgressCallback<PutObjectRequest> { request, bytesWritten, totalSize ->
          Log.d("SyncManager", "onProgress $request, $bytesWritten, $totalSize")
          emitter.onNext(bytesWritten to totalSize)
        }
      }
      privateOssClient.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
          Log.d("SyncManager", "asyncPutObject onSuccess $request, $result")
          // Success depends on the server's reply to the storage callback, not only on the upload
          // itself. A reply that WooResp.parse rejects becomes an error.
          val json = result?.serverCallbackReturnBody
          try {
            WooResp.parse(json)
          } catch (e: Exception) {
            Log.d("SyncManager", "WooResp.parse error: $json")
            emitter.onError(e)
            return
          }
          emitter.onComplete()
        }

        override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
          Log.d("SyncManager", "asyncPutObject onFailure $request, $clientException, $serviceException")
          emitter.onError(clientException ?: serviceException ?: RuntimeException("Unknown"))
        }
      })
    }
  }

  /**
   * Renders each entry as key=${value}, joined by &, and leaves the ${...} placeholders for the
   * storage service to fill in.
   */
  private fun Map<String, String>.toQuery() = entries.joinToString("&") { "${it.key}=\${${it.value}}" }

  // delete note in server
  fun deleteNote(remoteId: Long): Completable {
    Log.i("SyncManager", "deleteNote")
    return Completable.create { emitter ->
      val accessToken = AccountManager.fetchAccessToken() ?: throw CredentialException()
      // deletetime is the device clock in milliseconds at subscription time.
      val url = HttpUrl.parse(ServerManager.objectStorageUrl + "/storage/users/" + AccountManager.userInfo?.uid + "/notes/" + remoteId)!!.newBuilder()
          .addQueryParameter("deletetime", System.currentTimeMillis().toString())
          .addQueryParameter("accessToken", accessToken)
          .build()
      val request = Request.Builder().url(url).delete().build()
      OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
          val result = response.body()?.string()
          try {
            WooResp.parse(result)
          } catch (e: Exception) {
            Log.d("SyncManager", "WooResp.parse error: $result")
            emitter.onError(e)
            return
          }
          emitter.onComplete()
        }

        override fun onFailure(call: Call, e: IOException) {
          Log.d("SyncManager", "onFailure $e")
          emitter.onError(e)
        }
      })
    }
  }
}
