/*
 * Shows a non-cancelable dialog that zips a paper's locally saved stroke files and uploads the
 * zip, with a user-typed log, to the bug storage space. The upload starts from the upload button.
 * It first refreshes the storage configuration, then sends a put request whose callback tells the
 * server the object, device and user details. The result reaches the host through
 * UploadBugListener, and the host must set that listener before an upload can finish. The paper
 * key comes from the arguments set by newInstance, and onCreate derives every file path from it.
 */
package com.solritec.smartnote.dialog

import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.google.gson.Gson
import com.solritec.api.ServerManager
import com.solritec.api.WooResp
import com.solritec.smartnote.AccountManager
import com.solritec.smartnote.App
import com.solritec.smartnote.R
import com.solritec.smartnote.StorageManager
import com.solritec.smartnote.util.ZipManager
import io.reactivex.Observable
import java.io.File

class NoteExceptionFragment : DialogFragment() {

    private lateinit var cancelBtn: Button

    private lateinit var uploadBtn: Button

    private lateinit var logEt: EditText

    /**
     * Read from the arguments in onCreate. It names both source files and the zip, so a paper key
     * of 42 gives "42.original" and "42.pts".
     */
    private var paperKey: Long = 0

    private lateinit var notePointersFile: File

    private lateinit var ptsFile: File

    /**
     * Local archive that ZipManager writes to. It is built with a separate currentTimeMillis call
     * from remoteName, so the two names are not tied to the same instant.
     */
    private lateinit var uploadZip: File

    /**
     * Object name used under the bug space's key, for example "42_<millis>.zip".
     */
    private lateinit var remoteName: String

    /**
     * Resolved on first access and cached for the fragment's life. first throws
     * NoSuchElementException if no config has the Bug space type.
     */
    private val bugConfig by lazy {
        StorageManager.ossConfigs.first { it.type == StorageManager.Endpoint.SpaceType.Bug }
    }

    private val bugOssClient: OSSClient by lazy {
        OSSClient(App.appContext, bugConfig.endpoint, StorageManager.provider)
    }

    /**
     * Only the source files that exist, so it holds one or two paths. It is set on each upload
     * attempt.
     */
    private lateinit var filePaths: Array<String>

    /**
     * Must be set through setUploadBugListener before an upload finishes. The OSS callbacks call
     * it without a check, and an unset lateinit throws there.
     */
    private lateinit var uploadBugListener: UploadBugListener

    companion object {

        const val PAPER_KEY = "paper_key"

        const val TAG = "NoteExceptionFragment"

        /**
         * Arguments must be set this way, because onCreate reads them with !! and fails on a
         * fragment created without them.
         */
        fun newInstance(paperKey: Long): NoteExceptionFragment {
            val fragment = NoteExceptionFragment()
            val args = Bundle()
            args.putLong(PAPER_KEY, paperKey)
            fragment.arguments = args
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false)
        paperKey = arguments!!.getLong(PAPER_KEY)
        notePointersFile = File(activity!!.filesDir, "$paperKey.original")
        ptsFile = File(activity!!.filesDir, "$paperKey.pts")
        remoteName = "${paperKey}_${System.currentTimeMillis()}.zip"
        uploadZip = File(activity!!.filesDir, "${paperKey}_${System.currentTimeMillis()}.zip")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflate = inflater.inflate(R.layout.dialog_note_exception, container, false)
        cancelBtn = inflate.findViewById(R.id.btn_cancel)
        uploadBtn = inflate.findViewById(R.id.btn_upload)
        logEt = inflate.findViewById(R.id.et_log)
        return inflate
    }

    /**
     * Listeners are attached here, after onCreateView has assigned the button fields they use.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        cancelBtn.setOnClickListener {
            dismiss()
        }
        // The dialog closes right after the upload is started. The zip is written synchronously,
        // but the network work goes on in the background and reports only through the listener and
        // the log.
        uploadBtn.setOnClickListener {
            uploadOriginPointersFile()
            dismiss()
        }
    }

    private fun uploadOriginPointersFile() {
        // Picks whichever of the two files exist. If neither exists, it shows a toast and returns
        // before any zip or network work.
        if (notePointersFile.exists() && ptsFile.exists()) {
            filePaths = arrayOf(notePointersFile.path, ptsFile.path)
        } else if (notePointersFile.exists() && !ptsFile.exists()) {
            filePaths = arrayOf(notePointersFile.path)
        } else if (!notePointersFile.exists() && ptsFile.exists()) {
            filePaths = arrayOf(ptsFile.path)
        } else {
            Toast.makeText(activity, "没有找到数据源", Toast.LENGTH_SHORT).show()
            return
        }
        ZipManager.zip(filePaths, uploadZip.path)
        val userLog = logEt.text.toString()
        // The upload is chained after the config fetch. uploadPaperFile is called eagerly here,
        // but Observable.create defers the request, so bugConfig is first read after the fetch
        // completes. Progress values are ignored, and errors are only logged.
        StorageManager.fetchStorageConfig()
            .andThen(uploadPaperFile(remoteName, uploadZip.path, userLog))
            .subscribe({}, { Log.e(TAG, "upload", it) })
    }

    private fun uploadPaperFile(
        remoteName: String,
        localPath: String,
        userLog: String
    ): Observable<Pair<Long, Long>> {
        val (commonParams, commonVars) = buildCommonInfo()
        // Gson turns the log into a JSON string literal, so typing hi gives "hi" with quotes and
        // escaping.
        val customParams = mapOf("cfg" to Gson().toJson(userLog))
        // Merging with + keeps the right map's value for a duplicate key. The custom and common
        // keys here are distinct.
        return uploadNoteFile(
            remoteName,
            localPath,
            customParams.toXParams() + commonParams,
            customParams.toXVars() + commonVars
        )
    }

    private fun uploadNoteFile(
        remoteName: String,
        localPath: String,
        callbackQueryParams: Map<String, String>,
        callbackVars: Map<String, String>
    ): Observable<Pair<Long, Long>> {
        Log.i(TAG, "uploadNoteFile $remoteName, $localPath, $callbackQueryParams, $callbackVars")
        return Observable.create { emitter ->
            val request = PutObjectRequest(
                bugConfig.bucket,
                bugConfig.toKey(remoteName),
                localPath
            )
            val callbackUrl = ServerManager.objectStorageUrl + bugConfig.callback
            val callbackBody = (callbackQueryParams + mapOf(
                "filename" to "object",
                "etag" to "etag",
                "size" to "size"
            )).toQuery()
            request.callbackParam = mapOf(
                "callbackUrl" to callbackUrl,
                "callbackBody" to callbackBody
            )
            request.callbackVars = callbackVars
            // Each progress step is emitted as a (currentSize, totalSize) pair, for example 512 to
            // 2048.
            request.progressCallback =
                OSSProgressCallback { request, currentSize, totalSize ->
                    Log.d(TAG, "onProgress $request, $currentSize, $totalSize")
                    emitter.onNext(currentSize to totalSize)
                }
            bugOssClient.asyncPutObject(request, object :
                OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(
                    request: PutObjectRequest?,
                    result: PutObjectResult?
                ) {
                    Log.d(TAG, "asyncPutObject onSuccess $request, $result")
                    // An upload counts as successful only if WooResp.parse accepts the server
                    // callback's reply. A parse exception reports failure to the listener and
                    // errors the stream.
                    val serverCallbackReturnBody = result?.serverCallbackReturnBody
                    try {
                        WooResp.parse(serverCallbackReturnBody)
                    } catch (e: Exception) {
                        Log.d(TAG, "WooResp.parse error: $serverCallbackReturnBody")
                        uploadBugListener.onFailure()
                        emitter.onError(e)
                        return
                    }
                    uploadBugListener.onSuccess()
                    emitter.onComplete()
                }

                override fun onFailure(
                    request: PutObjectRequest?,
                    clientException: ClientException?,
                    serviceException: ServiceException?
                ) {
                    Log.d(
                        TAG,
                        "asyncPutObject onFailure $request, $clientException, $serviceException"
                    )
                    uploadBugListener.onFailure()
                    // The client exception is preferred, then the service exception. A
                    // RuntimeException stands in when both are null, so onError never gets null.
                    val exception = clientException ?: (serviceException ?: RuntimeException("Unknown"))
                    emitter.onError(exception)
                }
            })
        }
    }

    /**
     * Returns a pair of maps: callback parameter names mapped to x: variable names, and x:
     * variable names mapped to device and user values. If there is no user info, uid becomes the
     * text "null".
     */
    private fun buildCommonInfo(): Pair<Map<String, String>, Map<String, String>> {
        val userInfo = AccountManager.userInfo
        return mapOf(
            "phone" to Build.MODEL,
            "system" to "Android ${Build.VERSION.RELEASE}",
            "uid" to "${userInfo?.uid}",
            "appid" to "5"
        ).run {
            toXParams() to toXVars()
        }
    }

    /**
     * Formats this map as a query string of `key=${value}` pairs joined by `&`.
     */
    private fun Map<String, String>.toQuery() =
        entries.joinToString("&") { "${it.key}=\${${it.value}}" }

    /**
     * Maps each key to its `x:`-prefixed custom variable name.
     */
    private fun Map<String, String>.toXParams() = entries.map {
        // For example, "uid" becomes "x:uid". toQuery then writes uid=${x:uid}, a placeholder the
        // storage callback fills from callbackVars.
        it.key to "x:${it.key}"
    }.toMap()

    /**
     * Maps each `x:`-prefixed custom variable name to its value.
     */
    private fun Map<String, String>.toXVars() = entries.map {
        "x:${it.key}" to it.value
    }.toMap()

    fun setUploadBugListener(listener: UploadBugListener) {
        this.uploadBugListener = listener
    }

    interface UploadBugListener {

        fun onFailure()

        fun onSuccess()

    }
}
