package com.solritec.javalibrary

import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.andview.refreshview.XRefreshView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solritec.smartnote.R
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import stubs.server.FakeServer

/** Test kit of the square: other users' shares put on the server over HTTP, as their apps would; waits. */
private val http = OkHttpClient()

private fun call(url: String, json: String? = null, headers: Map<String, String> = emptyMap(), put: ByteArray? = null): JsonObject {
    val b = Request.Builder().url(url)
    headers.forEach { (k, v) -> b.header(k, v) }
    if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json))
    if (put != null) b.put(RequestBody.create(MediaType.parse("application/octet-stream"), put))
    val s = http.newCall(b.build()).execute().body()!!.string()
    return Gson().fromJson(s, JsonObject::class.java).also { assertEquals(s, "0", it["status"].asJsonObject["statuscode"].asString) }["data"].asJsonObject
}

private fun FakeServer.user(nickname: String, gender: Int) =
    call("$baseUrl/users/login/wechat", """{"code":"${wechatCode(nickname, gender)}","appId":5}""")["entities"].asJsonArray[0].asJsonObject

private fun b64(m: Map<String, String>) = Base64.getEncoder().encodeToString(Gson().toJson(m).toByteArray())

/** [nickname] publishes a work described [content] on the [skinUrl] skin, its thumbnail first; returns the share's id. */
fun FakeServer.share(nickname: String, content: String, skinUrl: String = "", gender: Int = 0): Long {
    val u = user(nickname, gender)
    val uid = u["uid"].asString
    val id = call("$baseUrl/share/$uid/createShare", """{"accessToken":"${u["accessToken"].asString}","createTime":7,"content":"$content"}""")["share"].asJsonObject["id"].asLong
    val cb = mapOf("callbackUrl" to "$baseUrl/share/callback",
        "callbackBody" to "uid=\${x:uid}&shareid=\${x:shareid}&filetype=\${x:filetype}&filename=\${object}&cfg=\${x:cfg}&content=\${x:content}")
    val thumb = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, it) }
    call("$ossEndpoint/shares/$uid/$id.png", headers = mapOf("x-oss-callback" to b64(cb),
        "x-oss-callback-var" to b64(mapOf("x:uid" to uid, "x:shareid" to "$id", "x:filetype" to "2"))), put = thumb.toByteArray())
    val vars = mapOf("x:uid" to uid, "x:shareid" to "$id", "x:filetype" to "1", "x:content" to "text of $content",
        "x:cfg" to """{"background":"$skinUrl","lastModified":7}""")
    call("$ossEndpoint/shares/$uid/$id.pts", headers = mapOf("x-oss-callback" to b64(cb), "x-oss-callback-var" to b64(vars)), put = byteArrayOf(1, 2, 3))
    return id
}

/** [nickname] likes share [id]. */
fun FakeServer.like(nickname: String, id: Long) {
    val u = user(nickname, 0)
    call("$baseUrl/share/good/${u["uid"].asString}/$id", """{"accessToken":"${u["accessToken"].asString}"}""")
}

/** Runs the main looper until [done] (the app's requests answer on other threads), then lets 2 s of its time pass. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    assertTrue("timed out", done())
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
}

/** The texts of the list's bound rows (content_tv of works, tv_topic of the header), in order. */
fun RecyclerView.texts(): List<String> = (0 until childCount).mapNotNull {
    val v = getChildAt(it)
    (v.findViewById<TextView?>(R.id.content_tv) ?: v.findViewById<TextView?>(R.id.tv_topic))?.text?.toString()
}

/**
 * The list shows its first page of 20 of the server's [works] works; one more, [name], is published, the list is pulled
 * to refresh, then scrolled to its end to load more: it then shows every work of the server once.
 */
fun FakeServer.refreshThenLoadMore(list: () -> RecyclerView, works: Int, name: String) {
    val rows = list().adapter!!.itemCount - 20 + works + 1
    share("Bob", name)
    (list().parent as XRefreshView).startRefresh()
    waitFor { name in list().texts() }
    list().scrollBy(0, 100_000)
    waitFor { list().adapter!!.itemCount == rows }
    val shown = sortedMapOf<Int, String>()
    list().scrollBy(0, -100_000)
    do {
        val more = list().run {
            for (i in 0 until childCount) getChildAt(i).findViewById<TextView?>(R.id.content_tv)?.let { shown[getChildAdapterPosition(getChildAt(i))] = it.text.toString() }
            canScrollVertically(1).also { scrollBy(0, height / 2) }
        }
    } while (more)
    assertEquals(works + 1, shown.size)
    assertEquals(shown.size, shown.values.toSet().size)
}
