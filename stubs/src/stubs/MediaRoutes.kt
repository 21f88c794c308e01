package stubs

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFileExtension
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.http.content.LocalFileContent
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Stand-in server (see StubServer.kt): media uploads (multipart and chunked), media fetch, the
// min-supported-version document, client metrics and crash reports.

private class Stored(val file: File, val type: ContentType, val public: Boolean)
private class Chunked(val userId: String, val key: String, val name: String, val type: ContentType, val total: Long, val kind: String?) {
    val parts = ConcurrentHashMap<Int, Pair<File, String>>()
}

private fun safeName(name: String?) = (name ?: "file").substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifEmpty { "file" }

private suspend fun ByteReadChannel.saveTo(file: File): Long {
    file.parentFile.mkdirs()
    return file.outputStream().use { copyTo(it) }
}

private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

fun Route.mediaRoutes(store: Store, dir: File, app: Application) {
    val files = ConcurrentHashMap<String, Stored>()
    val uploads = ConcurrentHashMap<String, Chunked>()
    val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    fun sign(path: String, expires: Long) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal("$path:$expires".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Registers a stored file; a video gets a transcode id that turns ready after transcodeMs. A voice
     * note gets a public URL under /media/ (the app's voice player sends no token), the others one
     * under /api/v1/media/file/ that needs the bearer token.
     */
    fun publish(call: ApplicationCall, id: String, file: File, type: ContentType, video: Boolean, public: Boolean = false) = buildJsonObject {
        files[id] = Stored(file, type, public)
        val path = "$id/${URLEncoder.encode(file.name, "UTF-8")}"
        val url = if (public) "${call.host()}/media/$path" else "${call.host()}/api/v1/media/file/$path"
        put("url", url)
        if (type.contentType == "image") put("thumbnailUrl", url)
        if (video) {
            val tid = newId()
            store.tx { transcodes[tid] = null }
            put("transcodeId", tid); put("mediaStatus", "processing")
            app.launch {
                delay(store.setting("transcodeMs", 1_500))
                store.tx {
                    transcodes[tid] = url
                    messages.values.filter { it.transcodeId == tid }.forEach { m ->
                        m.mediaUrl = url
                        m.mediaStatus = "ready"
                        sendMessage("message.updated", m)
                    }
                }
            }
        } else put("mediaStatus", "ready")
    }

    val kinds = mapOf("" to setOf("image"), "/voice" to emptySet(), "/video" to setOf("video"), "/document" to emptySet(), "/avatar" to setOf("image"))
    for ((suffix, accepted) in kinds) post("/media/upload$suffix") {
        store.tx { auth(call) }
        val id = newId()
        var result: JsonObject? = null
        call.receiveMultipart(formFieldLimit = 2L shl 30).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file" && result == null) {
                // The app sends filename in a second Content-Disposition header: read every one.
                val name = part.headers.getAll(HttpHeaders.ContentDisposition).orEmpty()
                    .firstNotNullOfOrNull { runCatching { ContentDisposition.parse(it).parameter("filename") }.getOrNull() }
                val file = File(dir, "$id/${safeName(name)}")
                val type = part.contentType?.takeIf { it != ContentType.Application.OctetStream }
                    ?: ContentType.defaultForFileExtension(file.extension)
                if (accepted.isNotEmpty() && type.contentType !in accepted) {
                    part.dispose()
                    bad("Unsupported file type $type")
                }
                part.provider().saveTo(file)
                if (file.length() == 0L) bad("file should not be empty")
                result = publish(call, id, file, type, suffix == "/video", public = suffix == "/voice")
            }
            part.dispose()
        }
        call.ok(result ?: bad("file should not be empty"), HttpStatusCode.Created)
    }

    get("/media/file/{id}/{name}") {
        store.tx { check(call.request.headers["Authorization"]) }
        val f = files[call.parameters["id"]] ?: notFound("File")
        call.respond(LocalFileContent(f.file, f.type))
    }

    // Public media (voice notes) is served from the root, as a public media host serves /media/<key>.
    generateSequence(this as Route) { it.parent }.last().get("/media/{id}/{name}") {
        val f = files[call.parameters["id"]]?.takeIf { it.public } ?: notFound("File")
        call.respond(LocalFileContent(f.file, f.type))
    }

    get("/media/signed/{id}/{name}") {
        val q = call.request.queryParameters
        val expires = q["expires"]?.toLongOrNull() ?: forbidden("Missing signature")
        val path = "${call.parameters["id"]}/${call.parameters["name"]}"
        if (q["sig"] != sign(path, expires) || expires < System.currentTimeMillis() / 1000) forbidden("Signature invalid or expired")
        val f = files[call.parameters["id"]] ?: notFound("File")
        call.respond(LocalFileContent(f.file, f.type))
    }

    post("/media/resign") {
        val b = call.body()
        call.ok(store.tx {
            auth(call)
            val path = Regex("/api/v1/media/(?:file|signed)/([^/?]+/[^/?]+)").find(b.req("url"))?.groupValues?.get(1) ?: bad("url is not a media url")
            if (!files.containsKey(path.substringBefore('/'))) notFound("File")
            val expires = System.currentTimeMillis() / 1000 + 3600
            buildJsonObject { put("url", "${call.host()}/api/v1/media/signed/$path?expires=$expires&sig=${sign(path, expires)}") }
        })
    }

    post("/media/upload/chunked/init") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            val total = b["totalBytes"]?.jsonPrimitive?.longOrNull ?: bad("totalBytes should not be empty")
            if (total <= 0 || total > 4L shl 30) bad("totalBytes out of range")
            val name = safeName(b.req("filename"))
            val type = runCatching { ContentType.parse(b.req("contentType")) }.getOrNull() ?: bad("contentType is invalid")
            val id = newId()
            uploads[id] = Chunked(u.id, "uploads/$id/$name", name, type, total, b.str("kind"))
            buildJsonObject { put("uploadId", id); put("key", uploads[id]!!.key); put("partSize", setting("partSize", 5L shl 20)) }
        })
    }

    put("/media/upload/chunked/part") {
        val q = call.request.queryParameters
        val u = store.tx { auth(call) }
        val up = uploads[q["uploadId"]]?.takeIf { it.key == q["key"] && it.userId == u.id } ?: notFound("Upload")
        val n = q["partNumber"]?.toIntOrNull()?.takeIf { it in 1..10_000 } ?: bad("partNumber must be between 1 and 10000")
        val file = File(dir, "parts/${q["uploadId"]}/$n")
        call.receiveChannel().saveTo(file)
        if (file.length() > store.setting("partSize", 5L shl 20)) bad("part is larger than partSize")
        val etag = md5(file)
        up.parts[n] = file to etag
        call.ok(buildJsonObject { put("etag", etag) })
    }

    post("/media/upload/chunked/complete") {
        val b = call.body()
        val u = store.tx { auth(call) }
        val id = b.req("uploadId")
        val up = uploads[id]?.takeIf { it.key == b.str("key") && it.userId == u.id } ?: notFound("Upload")
        val listed = b["parts"]?.jsonArray?.map { it.jsonObject } ?: bad("parts should not be empty")
        val partFiles = listed.mapIndexed { i, p ->
            val n = p.str("partNumber")?.toIntOrNull()
            if (n != i + 1) bad("parts must be numbered 1..n in order")
            val (f, etag) = up.parts[n] ?: bad("part $n was not uploaded")
            if (p.str("etag") != etag) bad("etag of part $n does not match")
            f
        }
        if (partFiles.sumOf { it.length() } != up.total) bad("uploaded size differs from totalBytes")
        val out = File(dir, "$id/${up.name}").apply { parentFile.mkdirs() }
        out.outputStream().use { o -> partFiles.forEach { f -> f.inputStream().use { it.copyTo(o) } } }
        File(dir, "parts/$id").deleteRecursively()
        uploads.remove(id)
        val video = up.type.contentType == "video" || up.kind?.contains("video") == true
        val r = publish(call, id, out, up.type, video, public = up.kind == "voice")
        call.ok(JsonObject(r + ("mediaUrl" to r["url"]!!)), HttpStatusCode.Created)
    }

    for (kind in listOf("client-jobs", "client-perf")) post("/_metrics/$kind") {
        val b = call.body()
        store.tx {
            val u = auth(call)
            val entries = b["entries"] as? JsonArray ?: bad("entries should not be empty")
            metrics += buildJsonObject { put("kind", kind); put("userId", u.id); put("receivedAt", now().toString()); put("entries", entries) }
        }
        call.done(HttpStatusCode.Accepted)
    }

    post("/crash-reports") {
        val b = call.body()
        call.ok(store.tx {
            if (b.str("errorType") == null && b.str("message") == null) bad("errorType should not be empty")
            val id = newId()
            crashReports += JsonObject(b + ("id" to kotlinx.serialization.json.JsonPrimitive(id)))
            buildJsonObject { put("id", id) }
        }, HttpStatusCode.Created)
    }

    get("/_meta/min-supported-version") { call.ok(store.versions) }
}

/** The app's chunked-upload probe asks for the version document without the /api/v1 prefix. */
fun Routing.metaRoutes(store: Store) {
    get("/_meta/min-supported-version") { call.ok(store.versions) }
}
