// Stands in for the app's backend (config, WeChat login, access tokens, storage config, note sync, the square) and
// for the Aliyun OSS object storage that the OSS Android SDK talks to (PUT with the upload callback, GET). One
// in-memory HTTP server on 127.0.0.1 that runs and tests start and stop; signatures are not checked.
// The OSS endpoint is a host name, not an IP: for an IP endpoint SDK 2.9.5 takes the Host header from the client
// configuration, null in the app's default one, and the request fails. A host name is taken as a bucket's own domain
// (URLs are /key; the spaces' key prefixes notes/, shares/, bugs/ tell their buckets apart). Under Robolectric this
// needs NumericAddressShadow, or every resolvable name counts as an IP.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Keeps stored objects only while the server runs. A GET always gets the whole body with 200
 * whatever its Range header, where OSS answers 206 with just the asked bytes.
 */
class FakeServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    /** What the app's server address is set to; /config/info names it for both services. */
    val baseUrl = "http://127.0.0.1:${http.address.port}/v2"
    /** The OSS endpoint of every storage space (localhost, i.e. this server). */
    val ossEndpoint = "http://localhost:${http.address.port}"
    /** Token lifetimes in seconds, told to the app and enforced here. */
    @Volatile var accessTokenTtl = 7200L
    @Volatile var loginTokenTtl = 30 * 86400L
    /** Stored objects by key. */
    val objects = ConcurrentHashMap<String, Obj>()
    /** The form fields of each bug report that reached the Bug space's callback. */
    val bugReports: MutableList<Map<String, String>> = Collections.synchronizedList(mutableListOf())

    class Obj(val bytes: ByteArray, val type: String, val etag: String)
    private class User(val uid: Long, val nickname: String, val gender: Int) {
        var access = ""; var accessEnd = 0L; var login = ""; var loginEnd = 0L
    }
    /** paper: the form of the points file's callback (filename, lastModify, picName, content, cfg, size). */
    private class Item(val id: Long, val uid: Long, val createTime: Long, val content: String = "") {
        var paper: Map<String, String>? = null; var thumb: String? = null; var time = 0L
        val likers = mutableSetOf<Long>()
    }
    private class Topic(val id: Long, val createTime: Long, val content: String, var bgPath: String,
                        var iconPath: String, val title: String, val visitCount: Int)
    private class Reply(val code: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())
    private class Fail(val code: String, msg: String) : Exception(msg)

    private val codes = mutableMapOf<String, Pair<String, Int>>()
    private val users = mutableMapOf<Long, User>()
    private val notes = mutableMapOf<Long, Item>()
    private val shares = mutableMapOf<Long, Item>()
    private var nextId = 1L
    private val topics = Gson().fromJson(FakeServer::class.java.getResourceAsStream("topics.json")!!.reader(),
        Array<Topic>::class.java).onEach { t -> t.bgPath = "$baseUrl/${t.bgPath}"; t.iconPath = "$baseUrl/${t.iconPath}" }

    companion object {
        private fun bucket(key: String) = "smartnote-" + key.substringBefore('/')
        private val FILE_TYPES = linkedMapOf("points" to 1, "outlinedrawing" to 2, "drawinggif" to 3, "drawingvideo" to 4)

        @JvmStatic @JvmOverloads
        fun start(port: Int = 0): FakeServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "fake-server").apply { isDaemon = true } }
            http.executor = pool // a pool, since an upload's callback comes back to this same server
            return FakeServer(http, pool).also { s ->
                http.createContext("/v2/") { s.serve(it, s::api) }
                http.createContext("/") { s.serve(it, s::oss) }
                http.start()
            }
        }
    }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** A one-time code for the WeChat user [nickname], as WeChat's login answer carries it; the same name is the same user. */
    @JvmOverloads @Synchronized
    fun wechatCode(nickname: String, gender: Int = 0): String =
        ("wx-" + UUID.randomUUID()).also { codes[it] = nickname to gender }

    private fun serve(x: HttpExchange, handler: (HttpExchange) -> Reply) {
        val r = try { handler(x) } catch (e: Exception) { Reply(500, "$e".toByteArray(), "text/plain") }
        x.responseHeaders.add("Content-Type", r.type)
        x.responseHeaders.add("x-oss-request-id", UUID.randomUUID().toString())
        r.headers.forEach { (k, v) -> x.responseHeaders.add(k, v) }
        x.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        x.responseBody.use { it.write(r.body) }
    }

    // ---- the app's server: every reply is {"status":{"statuscode","message"},"data":{...}}

    private fun api(x: HttpExchange): Reply {
        val path = x.requestURI.path.removePrefix("/v2/").trimEnd('/')
        if (x.requestMethod == "GET" && path.startsWith("img/")) return Reply(200, png(path), "image/png")
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, msg, data) = try {
            Triple("0", "ok", synchronized(this) { route(x.requestMethod + " " + path, form(x.requestURI.rawQuery), body) })
        } catch (e: Fail) {
            Triple(e.code, e.message, emptyMap<String, Any>())
        } catch (e: RuntimeException) {
            Triple("400", "bad request: $e", emptyMap<String, Any>())
        }
        val json = Gson().toJson(mapOf("status" to mapOf("statuscode" to code, "message" to msg), "data" to data))
        return Reply(200, json.toByteArray(), "application/json; charset=utf-8")
    }

    private fun route(req: String, q: Map<String, String>, body: String): Map<String, Any?> {
        val s = req.split(' ', '/')
        fun on(spec: String) = spec.split(' ', '/').let { p -> p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] } }
        val j by lazy { if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject }
        return when {
            on("GET config/info") -> mapOf("entities" to listOf(mapOf("userServiceUrl" to baseUrl, "objectStorageUrl" to baseUrl)))
            on("POST users/login/wechat") -> {
                val (name, gender) = codes.remove(j.str("code")) ?: throw Fail("40029", "invalid code")
                val u = users.values.find { it.nickname == name } ?: User(10000L + users.size + 1, name, gender).also { users[it.uid] = it }
                issue(u, true)
                mapOf("entities" to listOf(credential(u) + mapOf("showid" to u.uid.toInt() + 90000, "nickname" to u.nickname,
                    "avatar" to "$baseUrl/img/avatar-${u.uid}.png", "gender" to u.gender)))
            }
            on("POST auth/accessToken") -> {
                val u = users[j.get("uid").asLong]
                if (u == null || u.login != j.str("loginToken") || now() > u.loginEnd) throw Fail("401", "invalid loginToken")
                issue(u, false)
                mapOf("entities" to listOf(credential(u)))
            }
            on("GET storage/users/*/config") -> auth(s[3], q["accessToken"]).let { u ->
                fun space(type: String, root: String, callback: String) = mapOf("endpoint" to ossEndpoint, "bucket" to bucket(root),
                    "prefix" to "$root/${u.uid}/", "quota" to 1024, "type" to type, "callback" to callback)
                mapOf("oosConfigs" to listOf(space("Private", "notes", "/storage/callback"),
                    space("Share", "shares", "/share/callback"), space("Bug", "bugs", "/storage/bugCallback")),
                    "noteFileTypes" to FILE_TYPES)
            }
            on("GET storage/users/*/notes") -> auth(s[3], q["accessToken"]).let { u ->
                val from = q["starttime"]?.toLong() ?: 0
                val list = notes.values.filter { it.uid == u.uid && it.paper != null && lastModify(it) >= from }.sortedBy { it.createTime }
                mapOf("notes" to page(list, q).map { mapOf("id" to it.id, "createTime" to it.createTime, "name" to it.paper!!["filename"], "lastModify" to lastModify(it)) })
            }
            on("POST storage/users/*/notes") -> auth(s[3], j.str("accessToken")).let { u ->
                val t = j.get("createTime").asLong // one note per paper: a second create gives the same note
                val n = notes.values.find { it.uid == u.uid && it.createTime == t } ?: Item(nextId++, u.uid, t).also { notes[it.id] = it }
                mapOf("note" to mapOf("id" to n.id, "createTime" to n.createTime))
            }
            on("DELETE storage/users/*/notes/*") -> auth(s[3], q["accessToken"]).let { u ->
                notes[s[5].toLong()]?.takeIf { it.uid == u.uid } ?: throw Fail("404", "no such note")
                notes.remove(s[5].toLong())
                emptyMap()
            }
            on("POST storage/callback") -> form(body).let { f ->
                val n = f["noteid"]?.toLongOrNull()?.let { notes[it] }?.takeIf { "${it.uid}" == f["uid"] } ?: throw Fail("404", "no such note")
                upload(n, f)
                mapOf("note" to mapOf("id" to n.id, "createTime" to n.createTime))
            }
            on("POST storage/bugCallback") -> { bugReports += form(body); emptyMap() }
            on("POST share/callback") -> form(body).let { f ->
                val sh = f["shareid"]?.toLongOrNull()?.let { shares[it] }?.takeIf { "${it.uid}" == f["uid"] } ?: throw Fail("404", "no such share")
                upload(sh, f)
                mapOf("share" to mapOf("id" to sh.id, "createTime" to sh.createTime))
            }
            on("POST share/*/createShare") -> auth(s[2], j.str("accessToken")).let { u ->
                val sh = Item(nextId++, u.uid, j.get("createTime").asLong, j.str("content")).also { shares[it.id] = it }
                mapOf("share" to mapOf("id" to sh.id, "createTime" to sh.createTime))
            }
            on("POST share/good/*/*") -> auth(s[3], j.str("accessToken")).let { u ->
                val sh = shares[s[4].toLong()]?.takeIf { it.paper != null } ?: throw Fail("404", "no such share")
                sh.likers += u.uid
                mapOf("good" to true)
            }
            on("GET share/shares/*") -> mapOf("shares" to shareList(s[3], q, null))
            on("GET share/topic/shares/*") -> {
                val t = topics.find { "${it.id}" == q["topicid"] } ?: throw Fail("404", "no such topic")
                mapOf("shares" to shareList(s[4], q, t))
            }
            on("GET share/getShareCount") -> mapOf("shareCount" to shares.values.count { it.paper != null })
            on("GET share/topics") -> mapOf("topics" to page(topics.sortedByDescending { it.createTime }, q))
            else -> throw Fail("404", "no such call: $req")
        }
    }

    private fun now() = System.currentTimeMillis()

    private fun issue(u: User, login: Boolean) {
        if (login) { u.login = UUID.randomUUID().toString(); u.loginEnd = now() + loginTokenTtl * 1000 }
        u.access = UUID.randomUUID().toString(); u.accessEnd = now() + accessTokenTtl * 1000
    }

    private fun credential(u: User) = mapOf("uid" to u.uid, "accessToken" to u.access, "accessTokenTTL" to accessTokenTtl,
        "loginToken" to u.login, "loginTokenTTL" to loginTokenTtl)

    private fun auth(uid: String, token: String?): User =
        uid.toLongOrNull()?.let { users[it] }?.takeIf { it.access == token && now() <= it.accessEnd } ?: throw Fail("401", "invalid accessToken")

    /** A note's or share's upload callback: the points file makes it whole (and publishes a share), the other is its thumbnail. */
    private fun upload(item: Item, f: Map<String, String>) = when (FILE_TYPES.entries.find { "${it.value}" == f["filetype"] }?.key) {
        "points" -> { item.paper = f; item.time = now() }
        "outlinedrawing" -> item.thumb = f["filename"]
        else -> throw Fail("400", "unknown filetype ${f["filetype"]}")
    }

    private fun lastModify(n: Item) = n.paper!!["lastModify"]?.toLongOrNull() ?: 0L

    private fun <T> page(list: List<T>, q: Map<String, String>) =
        list.drop(q["startindex"]?.toInt() ?: 0).take(q["recordnum"]?.toInt() ?: 20)

    /** Published shares in [starttime, endtime] of their publishing, "hot" by likes then time, "new" by time; a topic holds those published while it was the newest. */
    private fun shareList(flag: String, q: Map<String, String>, topic: Topic?): List<Map<String, Any?>> {
        val from = q["starttime"]?.toLong() ?: 0; val to = q["endtime"]?.toLong() ?: 0
        val list = shares.values.filter { sh -> sh.paper != null && sh.time >= from && (to <= 0 || sh.time <= to) &&
                (topic == null || topics.filter { it.createTime <= sh.time }.maxByOrNull { it.createTime } == topic) }
        val sorted = when (flag) {
            "hot" -> list.sortedWith(compareByDescending<Item> { it.likers.size }.thenByDescending { it.time })
            "new" -> list.sortedByDescending { it.time }
            else -> throw Fail("400", "unknown flag $flag")
        }
        val viewer = q["uid"]?.toLong()
        return page(sorted, q).map { sh ->
            val p = sh.paper!!; val a = users.getValue(sh.uid)
            mapOf("id" to sh.id, "createTime" to sh.createTime, "lastModify" to sh.time, "likeCount" to sh.likers.size,
                "shareContent" to sh.content, "like" to (viewer in sh.likers),
                "paper" to mapOf("picUrl" to "$ossEndpoint/${p["picName"] ?: sh.thumb}",
                    "paperUrl" to "$ossEndpoint/${p["filename"]}", "paperCreateTime" to sh.createTime,
                    "paperLastModify" to (p["lastModify"]?.toLongOrNull() ?: 0L), "paperSize" to (p["size"]?.toLongOrNull() ?: 0L),
                    "paperContent" to (p["content"] ?: ""), "paperConfig" to (p["cfg"] ?: "")),
                "author" to mapOf("gender" to a.gender, "nickname" to a.nickname, "avatar" to "$baseUrl/img/avatar-${a.uid}.png"))
        }
    }

    /** Avatars and topic pictures: a plain 64x64 PNG whose colour comes from the name. */
    private fun png(name: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 64, 64, IntArray(64 * 64) { name.hashCode() or 0x808080 }, 0, 64)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ---- object storage (OSS): /key

    private fun oss(x: HttpExchange): Reply {
        // The query string is dropped, so an UploadPart PUT with partNumber and uploadId
        // overwrites the object with its one part, where OSS keeps it as a part of a multipart
        // upload.
        val key = x.requestURI.path.removePrefix("/")
        // Any method but PUT and GET gets 405 MethodNotAllowed here, HEAD, DELETE and the POST
        // that starts a multipart upload among them; OSS serves all of these.
        return when (x.requestMethod) {
            "PUT" -> put(x, key)
            "GET" -> objects[key]?.let { Reply(200, it.bytes, it.type, mapOf("ETag" to "\"${it.etag}\"")) }
                ?: ossError(404, "NoSuchKey", key)
            else -> ossError(405, "MethodNotAllowed", x.requestMethod)
        }
    }

    /** Stores the object; with x-oss-callback, posts the filled-in callback body and answers with the callback's reply. */
    private fun put(x: HttpExchange, key: String): Reply {
        val bytes = x.requestBody.readBytes()
        // A Content-MD5 request header is not compared with this digest; OSS rejects a body that
        // does not match it with InvalidDigest.
        val etag = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
        val type = x.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        objects[key] = Obj(bytes, type, etag)
        val tag = mapOf("ETag" to "\"$etag\"")
        val cb = x.requestHeaders.getFirst("x-oss-callback")?.let(::base64Json) ?: return Reply(200, ByteArray(0), "application/xml", tag)
        val vars = x.requestHeaders.getFirst("x-oss-callback-var")?.let(::base64Json) ?: JsonObject()
        val json = cb.str("callbackBodyType") == "application/json" // else application/x-www-form-urlencoded
        // Only these five system variables are filled. OSS also fills imageInfo.height,
        // imageInfo.width and imageInfo.format for images; here those names fall through to the
        // custom variables and come out empty.
        val sys = mapOf("bucket" to bucket(key), "object" to key, "etag" to etag, "size" to "${bytes.size}", "mimeType" to type)
        val body = Regex("""\$\{([^}]*)}""").replace(cb.str("callbackBody")) { m ->
            val v = sys[m.groupValues[1]] ?: vars.str(m.groupValues[1])
            if (json) Gson().toJson(v) else URLEncoder.encode(v, "UTF-8")
        }
        // The callback goes to callbackUrl as given, ignoring callbackHost and sending no
        // authorization or x-oss-pub-key-url header. OSS signs its callback requests with those
        // headers, so a receiver that verifies them would refuse this one.
        val reply = try {
            (URL(cb.str("callbackUrl")).openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true
                setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
                outputStream.use { it.write(body.toByteArray()) }
                if (responseCode == 200) inputStream.use { it.readBytes() } else null
            }
        } catch (e: Exception) { null }
        return reply?.let { Reply(200, it, "application/json", tag) }
            ?: ossError(203, "CallbackFailed", "Error status of the callback to ${cb.str("callbackUrl")}")
    }

    private fun ossError(code: Int, err: String, msg: String) = Reply(code, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<Error><Code>$err</Code><Message>$msg</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>").toByteArray(), "application/xml")

    private fun base64Json(s: String) = JsonParser.parseString(String(Base64.getMimeDecoder().decode(s), Charsets.UTF_8)).asJsonObject

    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun form(s: String?): Map<String, String> = if (s.isNullOrEmpty()) emptyMap() else s.split('&').associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
