/*
 * Fetches the user's object-storage configuration from the server and keeps it in preferences as
 * JSON, so it can be read back later without another request. fetchStorageConfig sends an
 * authenticated GET and parses the reply with WooResp. It writes both ossConfigs and noteFileTypes
 * before it completes. The sync code reads these values, so this call must have finished once
 * before it runs. Each property getter decodes its stored JSON again on every read.
 */
package com.solritec.smartnote

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solritec.api.ServerManager
import com.solritec.api.WooResp
import com.solritec.smartnote.cloud.NoteFileType
import com.solritec.smartnote.exception.CredentialException
import com.solritec.support.Preference
import io.reactivex.Completable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

private const val TAG = "StorageManager"

object StorageManager {
  private var _noteFileTypes by Preference("noteFileTypes", "")

  // Stored as JSON in preferences; empty until the first fetch
  var noteFileTypes: Map<String, Int>
    get() = Gson().fromJson<Map<String, Int>>(
      _noteFileTypes,
      object : TypeToken<Map<String, Int>>() {}.type
    ) ?: emptyMap()
    set(value) {
      _noteFileTypes = Gson().toJson(value)
    }

  private var _ossConfigs by Preference("ossConfigs", "")

  /**
   * Each read decodes the stored JSON into a fresh array; a null decode falls back to an empty
   * array.
   */
  var ossConfigs: Array<Endpoint>
    get() = Gson().fromJson(_ossConfigs, Array<Endpoint>::class.java) ?: arrayOf()
    internal set(value) {
      _ossConfigs = Gson().toJson(value)
    }

  data class Endpoint(val endpoint: String,
                      val bucket: String,
                      val prefix: String,
                      val quota: Int,
                      val type: SpaceType,
                      val callback: String) {
    enum class SpaceType(val rawValue: String) {
      Private("Private"),
      Share("Share"),
      Bug("Bug"),
    }

    /**
     * Builds the object key by plain concatenation with no separator added, so prefix "notes/7/"
     * and "a.pts" give "notes/7/a.pts".
     */
    fun toKey(fileName: String): String {
      return prefix + fileName
    }
  }

  val provider = OSSCredentialProvider()

  /**
   * Nothing happens until subscription. A missing token throws inside create, and RxJava turns
   * that throw into onError. Completion is signalled from OkHttp's callback thread.
   */
  fun fetchStorageConfig(): Completable {
    Log.d(TAG, "fetchStorageConfig")
    return Completable.create { emitter ->
      val auth = AccountManager.fetchAccessToken()
      if (auth == null) {
        throw CredentialException()
      }
      val url = HttpUrl.parse(ServerManager.objectStorageUrl + "/storage/users/${AccountManager.userInfo!!.uid}/config")!!
        .newBuilder()
        .addQueryParameter("accessToken", auth)
        .build()
      OkHttpClient
        .Builder()
        .build()
        .newCall(
          Request.Builder()
            .url(url)
            .get()
            .build()
        )
        .enqueue(object : Callback {
          override fun onResponse(call: Call, response: Response) {
            val body = response.body()?.string()
            val resp = try {
              WooResp.parse(body)
            } catch (e: Exception) {
              Log.d(TAG, "WooResp.parse error: $body")
              emitter.onError(e)
              return
            }
            ossConfigs = Gson().fromJson(resp.data["oosConfigs"], Array<Endpoint>::class.java)
            // Keep only the file types known to this app
            noteFileTypes = resp.data["noteFileTypes"].asJsonObject.entrySet()
              .mapNotNull { entry ->
                NoteFileType.values().find { it.key == entry.key }?.run {
                  // A matching entry is stored under the enum's own key with the server's integer,
                  // so a known type sent with 3 becomes key to 3. mapNotNull drops every entry
                  // that matched no type.
                  key to entry.value.asInt
                }
              }
              .toMap()
            emitter.onComplete()
          }

          override fun onFailure(call: Call, e: IOException) {
            Log.d(TAG, "onFailure $e")
            emitter.onError(e)
          }
        })
    }
  }
}
