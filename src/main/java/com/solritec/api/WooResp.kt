/*
 * Parses a JSON response envelope with Gson into a status and a data object. It rejects any
 * response whose status code is not the success code.
 */
package com.solritec.api

import com.google.gson.Gson
import com.google.gson.JsonObject

data class WooResp(val status: Status,
                   val data: JsonObject) {

    /**
     * Looked up from data again on each access; it is not cached.
     */
    val entities
        get() = data.get("entities").asJsonArray


    data class Status(val statuscode: String,
                      val message: String) {
        companion object {
            const val SUCCESS = "0"
        }
    }

    companion object {
        /**
         * Throws a RuntimeException that names the status when statuscode is not SUCCESS.
         */
        fun parse(json: String?): WooResp =
                Gson().fromJson(json, WooResp::class.java).also { resp ->
                    if (resp.status.statuscode != Status.SUCCESS) throw RuntimeException("Remote error: ${resp.status}")
                }
    }
}
