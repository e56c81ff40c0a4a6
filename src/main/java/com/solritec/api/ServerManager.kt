package com.solritec.api

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private const val TAG = "ServerManager"

object ServerManager {
    /**
     * The server's base URL, a setting: a run or test may point it at another server (say one on
     * 127.0.0.1) before use. Setting it also resets both URLs below to it.
     */
    var baseUrl: String = "https://backend.example/v2"
        set(value) { field = value; userServiceUrl = value; objectStorageUrl = value }

    /**
     * Both URLs keep baseUrl until a fetchConfig response succeeds; only its callback (or setting
     * baseUrl) can replace them.
     */
    var userServiceUrl: String = baseUrl
        private set

    var objectStorageUrl: String = baseUrl
        private set

    fun fetchConfig() {
        val url = HttpUrl.parse("$baseUrl/config/info")!!
        val client = OkHttpClient.Builder().build()
        client.newCall(Request.Builder()
                .url(url)
                .get()
                .build())
                .enqueue(object : Callback {
                    // Runs on an OkHttp worker thread after fetchConfig has already returned.
                    override fun onResponse(call: Call, response: Response) {
                        val json = response.body()?.string()
                        // A body that fails to parse or reports a non-success status is logged,
                        // and both URLs stay unchanged.
                        val resp = try {
                            WooResp.parse(json)
                        } catch (e: Exception) {
                            Log.d(TAG, "WooResp.parse error: $json")
                            return
                        }
                        // Only the first entity is read.
                        resp.entities.get(0).asJsonObject.let {
                            userServiceUrl = it.get("userServiceUrl").asString
                            objectStorageUrl = it.get("objectStorageUrl").asString
                        }
                    }

                    // Network failures are only logged; the current URLs stay in place.
                    override fun onFailure(call: Call, e: IOException) {
                        Log.d(TAG, "onFailure $e")
                    }
                })

    }
}
