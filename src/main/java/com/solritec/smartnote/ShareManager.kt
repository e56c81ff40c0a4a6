/*
 * Connects the app to a share backend by two routes: JSON calls over OkHttp to create shares, like
 * them, and list shares, topics and counts, and Alibaba OSS transfers to upload note files and
 * thumbnails and to download stored objects. Each operation returns an RxJava Single, Observable
 * or Completable. Its create block starts an asynchronous request, so each subscription sends a
 * new request. The request's callback then emits the result or an error. Every backend reply is
 * checked with WooResp.parse, and one key of its data is decoded with Gson. Uploads ask OSS to
 * call the backend back with the object's name, etag, size and custom x: fields, and the upload
 * succeeds only if that callback's reply parses.
 */
package com.solritec.smartnote

import android.os.Build
import android.text.TextUtils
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
import com.solritec.smartnote.cloud.NoteFileType
import com.solritec.smartnote.cloud.SInfo
import com.solritec.smartnote.cloud.ShareConfig
import com.solritec.smartnote.cloud.ShareInfo
import com.solritec.smartnote.cloud.TopicInfo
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

/**
 * Holds process-wide state: one lazily built share config and OSS client, shared by the upload and
 * download methods.
 */
object ShareManager {

    private const val TAG = "windboat"

    /**
     * Credentials passed to the OSS client when it is built; the client is created once, so
     * reassigning this afterwards does not change the client.
     */
    private var provider = OSSCredentialProvider()

    /**
     * Resolved on first use. first throws NoSuchElementException when StorageManager has no config
     * of the Share space type, and that surfaces in whichever transfer touches it first.
     */
    val shareConfig by lazy { StorageManager.ossConfigs.first { it.type == StorageManager.Endpoint.SpaceType.Share } }

    /**
     * Built on the first upload or download and reused afterwards; building it also forces
     * shareConfig, so a missing share config fails here.
     */
    internal val shareOssClient by lazy {
        Log.e("windboat","ossClient callback : "+ shareConfig.callback)
        OSSClient(App.appContext, shareConfig.endpoint, provider)
    }

    /**
     * Emits the SInfo that the backend returns under "share" after a POST of the token, creation
     * time and content; errors come from a missing token, network failure or an unparsable reply.
     */
    fun createShare(createTime: Long, content: String): Single<SInfo> {
        Log.i(TAG, "createShare")
        return Single.create {
            // Throwing inside Single.create is caught by RxJava and delivered as onError, so with
            // no token the subscriber gets CredentialException and no request is sent.
            val accessToken = AccountManager.fetchAccessToken() ?: throw CredentialException()
            // The uid is interpolated directly, so without user info the path segment becomes the
            // text "null".
            val url = "${ServerManager.objectStorageUrl}/share/${AccountManager.userInfo?.uid}/createShare"
            val map = mapOf(
                    "accessToken" to accessToken,
                    "createTime" to createTime,
                    "content" to content
            )
            val json = Gson().toJson(map)
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(mediaType, json)

            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

            // A new OkHttpClient is built for each call, and the callbacks run on OkHttp's
            // threads, so subscribers see results there unless they switch schedulers.
            OkHttpClient.Builder().build()
                    .newCall(request)
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            // The HTTP status is not checked here; whether the call succeeded is
                            // decided only by WooResp.parse on the body text, which may be null.
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                // return keeps onSuccess from being called after the error has
                                // already ended the Single.
                                it.onError(e)
                                return
                            }
                            // Decodes only the "share" entry of the parsed reply's data into
                            // SInfo.
                            val sInfo = Gson().fromJson(resp.data["share"], SInfo::class.java)
                            it.onSuccess(sInfo)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "onFailure $e")
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Uploads a note file together with its thumbnail path, modify time, recognized text and
     * JSON-encoded config. These become custom callback fields alongside the common ones tagged
     * with the Points file type.
     */
    fun uploadPaperFile(remoteName: String,
                        localPath: String,
                        shareId: Long,
                        thumbRemotePath: String,
                        modifyTime: Long,
                        recognized: String,
                        config: ShareConfig): Observable<Pair<Long, Long>> {
        // params maps each field name to its x: placeholder name, and vars maps that x: name to
        // the real value.
        val (params, vars) = buildCommonInfo(shareId, NoteFileType.Points)

        val stringMap = mapOf(
                "picName" to thumbRemotePath,
                "lastModify" to modifyTime.toString(),
                "content" to recognized,
                "cfg" to Gson().toJson(config))

        // With map +, the right side wins on duplicate keys; these per-file keys and the common
        // keys do not overlap, so none are lost. Example: modifyTime 1700 gives params
        // lastModify→x:lastModify and vars x:lastModify→"1700".
        return uploadNoteFile(remoteName, localPath, stringMap.toXParams() + params, stringMap.toXVars() + vars)
    }

    /**
     * Uploads a thumbnail with only the common fields, tagged with the OutlineDrawing file type.
     */
    fun uploadPaperThumb(remoteName: String, localPath: String, shareId: Long): Observable<Pair<Long, Long>> {
        val (params, vars) = buildCommonInfo(shareId, NoteFileType.OutlineDrawing) //thumb
        return uploadNoteFile(remoteName, localPath, params, vars)
    }

    /**
     * Collects device, app and share fields sent with every upload and returns them in two forms:
     * callback-body names and their values. A missing uid is sent as "null".
     */
    private fun buildCommonInfo(shareId: Long, shareFileType: NoteFileType): Pair<Map<String, String>, Map<String, String>> {
        val commonMap = mapOf(
                "phone" to Build.MODEL,
                "system" to "Android ${Build.VERSION.RELEASE}",
                "uid" to "${AccountManager.userInfo?.uid}",
                "appid" to "5",
                "filetype" to StorageManager.noteFileTypes[shareFileType.key].toString(),
                "shareid" to shareId.toString()
        )
        // Both maps come from the same keys, so every placeholder in the callback body has a
        // matching variable.
        return commonMap.toXParams() to commonMap.toXVars()
    }

    /**
     * Example: "uid" to "7" becomes "uid" to "x:uid", naming the custom variable that the callback
     * body will reference.
     */
    private fun Map<String, String>.toXParams() = this.map {
        it.key to "x:${it.key}"
    }.toMap()

    /**
     * Example: "uid" to "7" becomes "x:uid" to "7". OSS takes custom callback variables under
     * names with the x: prefix.
     */
    private fun Map<String, String>.toXVars() = this.map {
        "x:${it.key}" to it.value
    }.toMap()

    /**
     * Builds an OSS callbackBody template whose ${...} parts the storage service fills in at
     * callback time. Example: {uid→x:uid, size→size} gives "uid=${x:uid}&size=${size}". Order
     * follows the map's iteration order.
     */
    internal fun Map<String, String>.toQuery() = this.map { "${it.key}=\${${it.value}}" }.joinToString("&")

    /**
     * Returns an Observable of (bytes sent, total bytes) that completes only after OSS has stored
     * the object and the backend's callback reply has parsed.
     */
    private fun uploadNoteFile(remoteName: String,
                               localPath: String,
                               callbackQueryParams: Map<String, String>,
                               callbackVars: Map<String, String>): Observable<Pair<Long, Long>> {
        Log.i(TAG, "uploadNoteFile $remoteName, $localPath, $callbackQueryParams, $callbackVars" )

        return Observable.create { emitter ->
            val put = PutObjectRequest(shareConfig.bucket, shareConfig.toKey(remoteName), localPath)
            // The callback path from the share config is appended to the backend base URL, so OSS
            // posts to this app's backend.
            val callbackUrl = "${ServerManager.objectStorageUrl}${shareConfig.callback}"
            // Adds filename, etag and size, which reference the OSS system variables object, etag
            // and size, so the backend learns the stored key and checksum.
            val callbackBody = (callbackQueryParams + mapOf("filename" to "object", "etag" to "etag", "size" to "size")).toQuery()
            put.setCallbackParam(mapOf(
                    "callbackUrl" to callbackUrl,
                    "callbackBody" to callbackBody
            ))
            // Supplies the actual values behind every ${x:...} placeholder in the callback body.
            put.setCallbackVars(callbackVars)

            // Progress arrives on an SDK thread, and each report becomes one onNext pair.
            put.progressCallback = OSSProgressCallback { request, currentSize, totalSize ->
                Log.d(TAG, "onProgress $request, $currentSize, $totalSize")
                emitter.onNext(currentSize to totalSize)
            }

            shareOssClient.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                    Log.d(TAG, "asyncPutObject onSuccess $request, $result")
                    // The body is the backend's reply to the OSS callback, so a parse failure
                    // errors the stream even though the object itself was already stored.
                    val content = result?.serverCallbackReturnBody
                    try {
                        WooResp.parse(content)
                    } catch (e: Exception) {
                        Log.d(TAG, "WooResp.parse error: $content")
                        emitter.onError(e)
                        return
                    }
                    emitter.onComplete()
                }

                override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    Log.d(TAG, "asyncPutObject onFailure $request, $clientException, $serviceException")
                    // Prefers the client-side error, then the service error, and falls back to a
                    // generic exception so onError never receives null.
                    emitter.onError(clientException ?: serviceException ?: RuntimeException("Unknown"))
                }
            })
        }
    }

    /**
     * Downloads an object from the share bucket by full key into outFile, emitting progress pairs
     * and then completing.
     */
    fun downloadPrivate(objectKey: String, outFile: File): Observable<Pair<Long, Long>> {
        Log.i(TAG, "downloadPrivate")

        return Observable.create { emitter ->
            val get = GetObjectRequest(shareConfig.bucket, objectKey)

            get.setProgressListener(OSSProgressCallback { request, currentSize, totalSize ->
                Log.d(TAG, "onProgress $request, $currentSize, $totalSize")
                emitter.onNext(currentSize to totalSize)
            })

            shareOssClient.asyncGetObject(get, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
                override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult?) {
                    Log.d(TAG, "onSuccess $request, $result")
                    // A null result completes the stream without writing anything to outFile.
                    if (result != null) {
                        // "use" closes the file sink once writeAll finishes or throws; a failed
                        // write ends the stream with its error.
                        try {
                            // Okio.sink opens the file for writing and truncates it; its parent
                            // directory is not created here, so a missing directory surfaces as an
                            // IOException.
                            Okio.buffer(Okio.sink(outFile)).use { bufferedSink ->
                                bufferedSink.writeAll(Okio.source(result.objectContent))
                            }
                        } catch (e: IOException) {
                            emitter.onError(e)
                            return
                        }
                    }
                    emitter.onComplete()
                }

                override fun onFailure(request: GetObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                    Log.d(TAG, "onFailure $request, $clientException, $serviceException")
                    emitter.onError(clientException ?: serviceException ?: RuntimeException("Unknown"))
                }
            })
        }
    }

    /**
     * POSTs the access token to the like endpoint for this user and share. The Single emits true
     * whenever the reply parses and never emits false.
     */
    fun good(shareId: Long) : Single<Boolean> {
        Log.i(TAG, "share good")
        return Single.create {
            val accessToken = AccountManager.fetchAccessToken() ?: throw CredentialException()
            val url = "${ServerManager.objectStorageUrl}/share/good/${AccountManager.userInfo?.uid}/${shareId}"
            val map = mapOf(
                    "accessToken" to accessToken
            )
            val json = Gson().toJson(map)
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(mediaType, json)

            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

            // The URL carries only the uid and share id; the token travels in the JSON body.
            Log.i(TAG, "good() url: $url")
            OkHttpClient.Builder().build()
                    .newCall(request)
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            // The parsed reply's data is not read; a successful parse alone counts
                            // as success.
                            it.onSuccess(true)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "good() onFailure ", e)
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Fetches one page of shares for the given flag and time range and decodes the "shares" array.
     */
    fun listShares(startindex: Int, recordnum: Int, starttime: Long, endtime: Long, flag: String) : Single<List<ShareInfo>> {
        Log.i(TAG, "listShares starttime($starttime), endtime($endtime), startindex($startindex), recordnum($recordnum), flag($flag)")

        // The URL is built when this method is called, not on subscription, so a base URL that
        // HttpUrl cannot parse throws to the caller through !! instead of through the Single.
        val urlBuilder = HttpUrl.parse("${ServerManager.objectStorageUrl}/share/shares/$flag")!!.newBuilder()
                .addQueryParameter("startindex", "$startindex")
                .addQueryParameter("recordnum", "$recordnum")
                .addQueryParameter("starttime", "$starttime")
                .addQueryParameter("endtime", "$endtime")
        // The uid is likewise read at call time, so a later login does not change an already
        // created Single.
        val uid = AccountManager.userInfo?.uid?.toString()
        // TextUtils.isEmpty covers both null and empty, so without a uid the parameter is omitted
        // rather than sent as "null".
        if (!TextUtils.isEmpty(uid)) {
            urlBuilder.addQueryParameter("uid", uid)
        }
        val url = urlBuilder.build()
        Log.i(TAG, "get listShares url($url)")
        return Single.create {
            OkHttpClient.Builder().build()
                    .newCall(Request.Builder().url(url).get().build())
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            // Gson decodes the array form, and toList turns it into the List that
                            // the Single promises.
                            val shareList = Gson().fromJson(resp.data["shares"], Array<ShareInfo>::class.java)
                            it.onSuccess(shareList.toList())
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "onFailure $e")
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Downloads a shared paper from a complete URL into outPath, creating the parent directories,
     * and completes once every byte is written.
     */
    fun downloadSharePaper(paperName:String,outPath: String): Completable {
        return Completable.create {

            val client = OkHttpClient()
            // paperName must be an absolute http or https URL. An invalid one makes url() throw
            // inside Completable.create, which delivers it as onError.
            val request = Request.Builder().url(paperName).build()
            val call = client.newCall(request)
            Log.i(TAG, "downloadSharePaper() "+request.url().toString())

            call.enqueue(object : Callback{
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "onFailure: "+call.toString() )
                    // The IOException is wrapped, so subscribers see a RuntimeException whose
                    // message holds the original text.
                    it.onError(java.lang.RuntimeException("download share paper error"+e.toString()))
                }

                override fun onResponse(call: Call, response: Response) {
                    Log.d(TAG, "onResponse: "+response.toString());
                    // An HTTP error page is not a paper: report it as a failed download.
                    if (!response.isSuccessful) { response.close(); it.onError(IOException("download share paper error ${response.code()}")); return }
                    // contentLength is -1 when the server sends no length; it is only logged.
                    Log.d(TAG, "onResponse content len: "+response.body()!!.contentLength())
                    val source = Okio.buffer(Okio.source(response.body()!!.byteStream()))
                    val file =  File(outPath)
                    // mkdirs creates any missing directories; its false result when they already
                    // exist does not matter.
                    file.parentFile.mkdirs()
                    try {
                        // writeAll copies the whole response stream, and use closes the file sink
                        // even when the copy throws.
                        Okio.buffer(Okio.sink(file)).use { bufferedSink ->
                            bufferedSink.writeAll(source)
                        }
                    } catch (e: IOException) {
                        it.onError(e)
                        return
                    }
                    it.onComplete()
                }

            })
        }
    }

    /**
     * Reads the total share count with no token or uid and decodes the "shareCount" entry as an
     * Int.
     */
    fun getShareCount() : Single<Int> {
        return Single.create{
            val url = "${ServerManager.objectStorageUrl}/share/getShareCount"
            Log.i(TAG, "getShareCount() url: $url")
            OkHttpClient.Builder().build()
                    .newCall(Request.Builder().url(url).get().build())
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            // Boxed Int type for Gson; the Single's type is Int.
                            val count = Gson().fromJson(resp.data["shareCount"], Int::class.java)
                            it.onSuccess(count)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "good() onFailure ", e)
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Fetches one page of topic summaries and decodes the "topics" array.
     */
    fun getTopicBrief(startindex: Int, recordnum: Int, starttime: Long, endtime: Long) : Single<List<TopicInfo>> {
        return Single.create {
            // Unlike listShares, the URL is built inside create, so a bad base URL arrives as
            // onError. The query carries only startindex and recordnum.
            val urlBuilder = HttpUrl.parse("${ServerManager.objectStorageUrl}/share/topics")!!.newBuilder()
                    .addQueryParameter("startindex", "$startindex")
                    .addQueryParameter("recordnum", "$recordnum")
            val url = urlBuilder.build()
            Log.i(TAG, "getTopicBrief() url: $url")

            OkHttpClient.Builder().build()
                    .newCall(Request.Builder().url(url).get().build())
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            val shareList = Gson().fromJson(resp.data["topics"], Array<TopicInfo>::class.java)
                            it.onSuccess(shareList.toList())
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "good() onFailure ", e)
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Same as listShares, but it uses the topic shares path and adds topicid to the query.
     */
    fun listTopicShares(startindex: Int, recordnum: Int, starttime: Long, endtime: Long, flag: String, topicid: Long) : Single<List<ShareInfo>> {
        Log.i(TAG, "listShares starttime($starttime), endtime($endtime), offset($startindex), limit($recordnum), flag($flag)")

        // Built at call time outside the Single, with the same throw-to-caller behaviour as
        // listShares.
        val urlBuilder = HttpUrl.parse("${ServerManager.objectStorageUrl}/share/topic/shares/$flag")!!.newBuilder()
                .addQueryParameter("startindex", "$startindex")
                .addQueryParameter("recordnum", "$recordnum")
                .addQueryParameter("starttime", "$starttime")
                .addQueryParameter("endtime", "$endtime")
                .addQueryParameter("topicid", "$topicid")
        // An empty or missing uid leaves the uid parameter out.
        val uid = AccountManager.userInfo?.uid?.toString()
        if (!TextUtils.isEmpty(uid)) {
            urlBuilder.addQueryParameter("uid", uid)
        }
        val url = urlBuilder.build()
        Log.i(TAG, "get listShares url($url)")
        return Single.create {
            OkHttpClient.Builder().build()
                    .newCall(Request.Builder().url(url).get().build())
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            val shareList = Gson().fromJson(resp.data["shares"], Array<ShareInfo>::class.java)
                            it.onSuccess(shareList.toList())
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "onFailure $e")
                            it.onError(e)
                        }
                    })
        }
    }

    /**
     * Sends the same POST with the token to the same URL as good(). It emits the "good" entry of
     * the reply's data instead of a constant.
     */
    fun isLiked(shareId: Long) : Single<Boolean> {
        Log.i(TAG, "share good")
        return Single.create {
            // With no token, CredentialException is delivered as onError and nothing is sent.
            val accessToken = AccountManager.fetchAccessToken() ?: throw CredentialException()
            val url = "${ServerManager.objectStorageUrl}/share/good/${AccountManager.userInfo?.uid}/${shareId}"
            val map = mapOf(
                    "accessToken" to accessToken
            )
            val json = Gson().toJson(map)
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(mediaType, json)

            val request = Request.Builder()
                    .url(url)
                    .post(body)
                    .build()

            Log.i(TAG, "good() url: $url")
            OkHttpClient.Builder().build()
                    .newCall(request)
                    .enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            val content = response.body()?.string()
                            val resp = try {
                                WooResp.parse(content)
                            } catch (e: Exception) {
                                Log.d(TAG, "WooResp.parse error: $content")
                                it.onError(e)
                                return
                            }
                            // Decodes the "good" entry as a Boolean; this is the only value the
                            // Single emits on success.
                            val isGood = Gson().fromJson(resp.data["good"], Boolean::class.java)
                            it.onSuccess(isGood)
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            Log.d(TAG, "good() onFailure ", e)
                            it.onError(e)
                        }
                    })
        }
    }
}
