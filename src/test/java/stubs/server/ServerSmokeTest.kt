package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Base64

/** Login, a note created, its file PUT with the upload callback, then listed and read back. */
class ServerSmokeTest {
    private val http = OkHttpClient()

    private fun call(url: String, json: String? = null, headers: Map<String, String> = emptyMap(), put: ByteArray? = null): String {
        val b = Request.Builder().url(url)
        headers.forEach { (k, v) -> b.header(k, v) }
        if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json))
        if (put != null) b.put(RequestBody.create(MediaType.parse("application/octet-stream"), put))
        return http.newCall(b.build()).execute().body()!!.string()
    }

    private fun data(s: String) = Gson().fromJson(s, JsonObject::class.java)
        .also { assertEquals(s, "0", it["status"].asJsonObject["statuscode"].asString) }["data"].asJsonObject

    private fun b64(m: Map<String, String>) = Base64.getEncoder().encodeToString(Gson().toJson(m).toByteArray())

    @Test fun noteRoundTrip() {
        val s = FakeServer.start()
        try {
            val user = data(call("${s.baseUrl}/users/login/wechat", """{"code":"${s.wechatCode("Ann")}","appId":5}"""))["entities"].asJsonArray[0].asJsonObject
            val uid = user["uid"].asString
            val token = user["accessToken"].asString
            val note = data(call("${s.baseUrl}/storage/users/$uid/notes", """{"accessToken":"$token","createTime":5}"""))["note"].asJsonObject
            val key = "notes/$uid/5.pts"
            val cb = mapOf("callbackUrl" to "${s.baseUrl}/storage/callback",
                "callbackBody" to "uid=\${x:uid}&noteid=\${x:noteid}&filetype=\${x:filetype}&lastModify=\${x:lastModify}&filename=\${object}")
            val vars = mapOf("x:uid" to uid, "x:noteid" to note["id"].asString, "x:filetype" to "1", "x:lastModify" to "9")
            data(call("${s.ossEndpoint}/$key", headers = mapOf("x-oss-callback" to b64(cb), "x-oss-callback-var" to b64(vars)), put = byteArrayOf(1, 2)))
            val listed = data(call("${s.baseUrl}/storage/users/$uid/notes?accessToken=$token&starttime=0"))["notes"].asJsonArray[0].asJsonObject
            assertEquals(key, listed["name"].asString)
            assertEquals(9L, listed["lastModify"].asLong)
            assertEquals("\u0001\u0002", call("${s.ossEndpoint}/$key"))
        } finally {
            s.stop()
        }
    }
}
