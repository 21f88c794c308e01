package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// Stand-in server (see StubServer.kt): channels, messages, direct dialogs and the WebSocket.

private val MESSAGE_TYPES = setOf("text", "voice", "video", "image", "file")
private val META_KEYS = setOf("durationMs", "waveform", "fileName", "fileSize", "mimeType", "width", "height", "thumbnailUrl")

/** Creates a message from a send body (REST or the WebSocket's message.send) and fans it out. */
fun Store.postMessage(c: Channel, u: User, b: JsonObject, forwarded: JsonObject? = null): Message {
    val nonce = b.str("clientNonce") ?: ""
    // A retried send job carries the same nonce: answer with the message made the first time.
    if (nonce.isNotEmpty()) messages.values.firstOrNull { it.channelId == c.id && it.senderId == u.id && it.clientNonce == nonce }?.let { return it }
    val type = b.str("type") ?: "text"
    if (type !in MESSAGE_TYPES) bad("type must be one of the following values: ${MESSAGE_TYPES.joinToString()}")
    val allowed = when (type) { "voice" -> c.allowVoice; "video" -> c.allowVideo; else -> true } && canWrite(c, u)
    if (!allowed) forbidden("You cannot send this kind of message in this channel")
    val content = b.str("content")?.takeIf { it.isNotBlank() }
    if (content != null && content.length > 4000) bad("content must be shorter than or equal to 4000 characters")
    var mediaUrl = b.str("mediaUrl")?.takeIf { it.isNotBlank() }
    var status: String? = null
    val transcodeId = b.str("transcodeId")
    if (transcodeId != null) {
        if (!transcodes.containsKey(transcodeId)) bad("Unknown transcodeId")
        mediaUrl = transcodes[transcodeId]
        status = if (mediaUrl == null) "processing" else "ready"
    }
    if (type == "text" && content == null) bad("content should not be empty")
    if (type != "text" && mediaUrl == null && transcodeId == null) bad("mediaUrl should not be empty")
    // The app's media job sends its videoFormat ("rectangle" by default) with every media type: kept on videos only.
    val videoFormat = b.str("videoFormat")?.takeIf { type == "video" }?.also { if (it !in setOf("circle", "rectangle")) bad("videoFormat must be circle or rectangle") }
    val replyTo = b.str("replyToId")?.let { message(c, it).id }
    val meta = ((b["mediaMetadata"] as? JsonObject)?.let { m -> JsonObject(m.filterKeys { it in META_KEYS }.filterValues { it !is JsonNull }) })
        .let { m -> if (forwarded == null) m else JsonObject((m ?: JsonObject(emptyMap())) + forwarded) }
    val m = Message(nextMessageId++, c.id, u.id, content, type, mediaUrl, meta, replyTo, now(), videoFormat, status, nonce, transcodeId)
    messages[m.id] = m
    c.left.remove(u.id)
    c.typing.remove(u.id)
    sendMessage("message.new", m)
    return m
}

fun Store.editMessage(c: Channel, u: User, id: String, content: String?): Message {
    val m = message(c, id)
    if (m.senderId != u.id) forbidden("You can only edit your own messages")
    if (m.deletedAt != null) bad("Message is deleted")
    val text = content?.takeIf { it.isNotBlank() }
    if (m.type == "text" && text == null) bad("content should not be empty")
    if (text != null && text.length > 4000) bad("content must be shorter than or equal to 4000 characters")
    m.content = text
    m.editedAt = now()
    sendMessage("message.updated", m)
    return m
}

fun Store.deleteMessage(c: Channel, u: User, id: String) {
    val m = message(c, id)
    if (m.senderId != u.id && !u.staff) forbidden("You can only delete your own messages")
    if (m.deletedAt != null) return
    if (m.pinnedAt != null) unpin(c, m)
    m.deletedAt = now()
    m.content = null
    m.mediaUrl = null
    send(memberIds(c), "message.deleted") { buildJsonObject { put("messageId", m.id.toString()); put("channelId", c.id) } }
}

fun Store.react(c: Channel, u: User, id: String, emoji: String?, add: Boolean) {
    val m = message(c, id)
    if (!c.allowReactions || !isMember(c, u)) forbidden("Reactions are not allowed in this channel")
    if (emoji.isNullOrBlank() || emoji.length > 16) bad("emoji should not be empty")
    if (m.deletedAt != null) bad("Message is deleted")
    val changed = if (add) m.reactions.getOrPut(emoji) { LinkedHashSet() }.add(u.id) else m.reactions[emoji]?.remove(u.id) == true
    if (m.reactions[emoji]?.isEmpty() == true) m.reactions.remove(emoji)
    if (changed) send(memberIds(c), if (add) "message.reaction_added" else "message.reaction_removed") {
        buildJsonObject { put("messageId", m.id.toString()); put("channelId", c.id); put("emoji", emoji); put("userId", u.id) }
    }
}

private fun Store.unpin(c: Channel, m: Message) {
    m.pinnedAt = null
    m.pinnedById = null
    send(memberIds(c), "message.unpinned") { buildJsonObject { put("messageId", m.id.toString()); put("channelId", c.id) } }
}

private fun Store.canPin(c: Channel, u: User) = if (c.type == "direct") isMember(c, u) else u.staff

private fun Store.typingUpdate(c: Channel) {
    c.typing.values.removeIf { it.isBefore(now().minusSeconds(6)) }
    send(memberIds(c), "typing.update") { viewer ->
        buildJsonObject {
            put("channelId", c.id)
            put("users", JsonArray(c.typing.keys.filter { it != viewer.id }.mapNotNull { users[it] }.map { t ->
                buildJsonObject { put("id", t.id); put("name", t.name) }
            }))
        }
    }
}

fun Store.directChannel(u: User, target: String, create: Boolean): Channel? {
    if (!u.verified) forbidden("Account pending verification")
    val other = visibleUsers().firstOrNull { it.dmSlug == target } ?: notFound("Dialog target")
    if (other.id == u.id) bad("You cannot open a dialog with yourself")
    channels.values.firstOrNull { it.type == "direct" && it.members == setOf(u.id, other.id) }?.let { return it }
    if (!create) return null
    val c = Channel(newId(), other.name, null, "direct", null, true, true, true, true, false, mutableSetOf(u.id, other.id))
    channels[c.id] = c
    return c
}

fun Route.chatRoutes(store: Store, app: Application) {
    get("/channels") {
        val q = call.request.queryParameters
        call.ok(store.tx {
            val u = auth(call)
            if (!u.verified) forbidden(if (u.verificationStatus == "rejected") "Account verification rejected" else "Account pending verification")
            val list = channels.values.filter { canSee(it, u) }
                .sortedByDescending { c -> channelMessages(c, u).lastOrNull()?.createdAt?.toEpochMilli() ?: 0L }
                .map { channelJson(it, u) }
            if (q["limit"] == null && q["cursor"] == null) JsonArray(list) else {
                // The paged form the app's twin API asks for (limit 1..50, cursor = offset).
                val from = q["cursor"]?.toIntOrNull() ?: 0
                val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 50)
                val end = minOf(list.size, from + limit)
                paged(list.subList(minOf(from, end), end), if (end < list.size) end.toString() else null)
            }
        })
    }

    get("/channels/{id}") { call.ok(store.tx { auth(call).let { u -> channelJson(channelFor(call.parameters["id"]!!, u), u) } }) }

    get("/channels/{id}/messages") {
        val q = call.request.queryParameters
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
            val tag = q["tag"]?.removePrefix("#")?.lowercase()?.takeIf { it.isNotEmpty() }
            val all = channelMessages(c, u).filter { tag == null || tag in tagsOf(it.content) }
            val around = q["aroundMessageId"]
            val page = when {
                around != null -> {
                    val at = all.indexOfFirst { it.id.toString() == around }.takeIf { it >= 0 } ?: notFound("Message")
                    val from = maxOf(0, at - limit / 2)
                    all.subList(from, minOf(all.size, from + limit))
                }
                q["cursor"] != null -> {
                    val before = q["cursor"]!!.toLongOrNull() ?: bad("cursor must be a message id")
                    all.filter { it.id < before }.takeLast(limit)
                }
                else -> all.takeLast(limit)
            }
            val older = page.firstOrNull()?.let { first -> all.any { it.id < first.id } } ?: false
            paged(page.map { messageJson(it, u) }, if (older) page.first().id.toString() else null)
        })
    }

    post("/channels/{id}/messages") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            messageJson(postMessage(channelFor(call.parameters["id"]!!, u), u, b), u)
        }, HttpStatusCode.Created)
    }

    patch("/channels/{id}/messages/{mid}") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            messageJson(editMessage(channelFor(call.parameters["id"]!!, u), u, call.parameters["mid"]!!, b.req("content")), u)
        })
    }

    delete("/channels/{id}/messages/{mid}") {
        store.tx { auth(call).let { u -> deleteMessage(channelFor(call.parameters["id"]!!, u), u, call.parameters["mid"]!!) } }
        call.done()
    }

    for (add in listOf(true, false)) {
        val handler: suspend io.ktor.server.routing.RoutingContext.() -> Unit = {
            val b = call.body()
            store.tx { auth(call).let { u -> react(channelFor(call.parameters["id"]!!, u), u, call.parameters["mid"]!!, b.str("emoji"), add) } }
            call.done()
        }
        if (add) post("/channels/{id}/messages/{mid}/reactions", handler) else delete("/channels/{id}/messages/{mid}/reactions", handler)
    }

    post("/channels/{id}/messages/{mid}/pin") {
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val m = message(c, call.parameters["mid"]!!)
            if (!canPin(c, u)) forbidden("Only moderators can pin messages here")
            if (m.deletedAt != null) bad("Message is deleted")
            if (m.pinnedAt == null) {
                m.pinnedAt = now()
                m.pinnedById = u.id
                sendMessage("message.pinned", m)
            }
            messageJson(m, u)
        })
    }

    delete("/channels/{id}/messages/{mid}/pin") {
        store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val m = message(c, call.parameters["mid"]!!)
            if (!canPin(c, u)) forbidden("Only moderators can unpin messages here")
            if (m.pinnedAt != null) unpin(c, m)
        }
        call.done()
    }

    get("/channels/{id}/pinned") {
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            JsonArray(channelMessages(c, u).filter { it.pinnedAt != null && it.deletedAt == null }
                .sortedByDescending { it.pinnedAt }.map { messageJson(it, u) })
        })
    }

    get("/channels/{id}/messages/{mid}/readers") {
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val m = message(c, call.parameters["mid"]!!)
            JsonArray(c.reads.filter { (uid, last) -> uid != m.senderId && last >= m.id }.keys.mapNotNull { users[it] }.map { r ->
                buildJsonObject {
                    put("userId", r.id)
                    put("user", buildJsonObject { put("id", r.id); put("name", r.name); opt("avatarUrl", r.avatarUrl) })
                }
            })
        })
    }

    get("/channels/{id}/messages/search") {
        val q = call.request.queryParameters
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val text = q["q"]?.trim()?.takeIf { it.isNotEmpty() } ?: bad("q should not be empty")
            val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
            JsonArray(channelMessages(c, u).filter { it.deletedAt == null && it.content?.contains(text, ignoreCase = true) == true }
                .takeLast(limit).reversed().map { messageJson(it, u) })
        })
    }

    post("/channels/{id}/messages/{mid}/forward") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            val src = channelFor(call.parameters["id"]!!, u)
            val m = message(src, call.parameters["mid"]!!)
            if (m.deletedAt != null) bad("Message is deleted")
            val dest = channelFor(b.req("toChannelId"), u)
            val body = buildJsonObject {
                opt("content", m.content); put("type", m.type); opt("mediaUrl", m.mediaUrl); m.meta?.let { put("mediaMetadata", it) }
                opt("videoFormat", m.videoFormat)
            }
            val from = buildJsonObject { put("forwardedFrom", users[m.senderId]?.name ?: src.name); put("originalMessageId", m.id) }
            messageJson(postMessage(dest, u, body, from), u)
        }, HttpStatusCode.Created)
    }

    get("/channels/{id}/hashtags") {
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val seeded = c.hashtags.map { it.first.lowercase() }.toSet()
            val found = channelMessages(c, u).filter { it.deletedAt == null }.flatMap { tagsOf(it.content) }.distinct().filter { it !in seeded }
            val all = c.hashtags + found.map { Triple(it, false, null) }
            JsonArray(all.map { (label, pinned, order) ->
                buildJsonObject {
                    put("id", java.util.UUID.nameUUIDFromBytes("${c.id}#$label".toByteArray()).toString())
                    put("channelId", c.id); put("label", label); put("isPinned", pinned); order?.let { put("pinOrder", it) }
                }
            })
        })
    }

    put("/channels/{id}/read") {
        val b = call.body()
        store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            val m = message(c, b.req("lastReadMessageId"))
            if (m.id > (c.reads[u.id] ?: 0L)) {
                c.reads[u.id] = m.id
                send(memberIds(c), "channel.read") {
                    buildJsonObject { put("channelId", c.id); put("userId", u.id); put("lastReadMessageId", m.id.toString()) }
                }
            }
        }
        call.done()
    }

    patch("/channels/{id}/notifications-mute") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            if (!b.containsKey("mutedUntil")) bad("mutedUntil must be present (ISO date or null)")
            val until = b.str("mutedUntil")?.let { runCatching { Instant.parse(it) }.getOrNull() ?: bad("mutedUntil must be a valid ISO 8601 date string") }
            if (until == null || !until.isAfter(now())) u.mutes.remove(c.id) else u.mutes[c.id] = until
            sendPermissions(u, c)
            buildJsonObject { put("notificationsMutedUntil", mutedUntil(u, c)?.let { JsonPrimitive(it.toString()) } ?: JsonNull) }
        })
    }

    post("/channels/{id}/join") {
        store.tx { auth(call).let { u -> channelFor(call.parameters["id"]!!, u).left.remove(u.id); sendPermissions(u, channels[call.parameters["id"]]) } }
        call.done()
    }

    post("/channels/{id}/leave") {
        store.tx {
            val u = auth(call)
            val c = channelFor(call.parameters["id"]!!, u)
            if (c.type == "direct") bad("You cannot leave a direct dialog")
            c.left.add(u.id)
            sendPermissions(u, c)
        }
        call.done()
    }

    post("/direct") {
        val target = call.request.queryParameters["target"] ?: "admin"
        call.ok(store.tx { auth(call).let { u -> channelJson(directChannel(u, target, true)!!, u) } })
    }

    get("/direct") {
        val target = call.request.queryParameters["target"] ?: "admin"
        call.ok(store.tx { auth(call).let { u -> channelJson(directChannel(u, target, false) ?: notFound("Dialog"), u) } })
    }
}

// ─── WebSocket: GET /ws with the bearer in the handshake header ───

fun io.ktor.server.routing.Routing.socket(store: Store, app: Application) {
    webSocket("/ws") {
        val conn = try {
            store.tx {
                val (s, u) = check(call.request.headers["Authorization"])
                Conn(u.id, s.id).also { c ->
                    val first = !online(u.id)
                    conns += c
                    // Everyone sees who came online; the new socket gets it too, as its first live frame.
                    if (first) send(visibleUsers().map { it.id }, "presence.update") { buildJsonObject { put("userId", u.id); put("status", "online") } }
                    else c.out.trySend(frame("presence.update", buildJsonObject { put("userId", u.id); put("status", "online") }))
                }
            }
        } catch (e: ApiError) {
            send(Frame.Text(store.frame("auth_failed", buildJsonObject { put("code", "AUTH_FAILED"); put("message", e.message ?: "") })))
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, e.message ?: "auth"))
            return@webSocket
        }
        val writer = launch {
            for (text in conn.out) {
                if (text == CLOSE_FRAME) { close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "Session invalidated")); break }
                send(Frame.Text(text))
            }
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val o = runCatching { Json.parseToJsonElement(frame.readText()).jsonObject }.getOrNull() ?: continue
                try {
                    store.tx { onFrame(conn, o, app) }
                } catch (e: Exception) {
                    val code = (e as? ApiError)?.status?.value?.toString() ?: "BAD_REQUEST"
                    conn.out.trySend(store.frame("error", buildJsonObject { put("code", code); put("message", (e as? ApiError)?.message ?: e.toString()) }))
                }
            }
        } finally {
            store.tx {
                conns.remove(conn)
                channels.values.filter { conn.userId in it.typing }.forEach { it.typing.remove(conn.userId); typingUpdate(it) }
                if (!online(conn.userId)) send(visibleUsers().map { it.id }, "presence.update") { buildJsonObject { put("userId", conn.userId); put("status", "offline") } }
            }
            conn.out.close()
            writer.cancel()
        }
    }
}

private fun Store.onFrame(conn: Conn, o: JsonObject, app: Application) {
    val u = users[conn.userId] ?: return
    val data = (o["data"] as? JsonObject) ?: o
    fun ch() = channelFor(data.req("channelId"), u)
    fun inChannelOf(id: String) = id.toLongOrNull()?.let { messages[it] }?.let { channelFor(it.channelId, u) } ?: notFound("Message")
    when (o.str("type")) {
        "set_active_channel" -> conn.activeChannel = ch().id
        "clear_active_channel" -> conn.activeChannel = null
        "typing.start", "typing.stop" -> {
            val c = ch()
            if (o.str("type") == "typing.start") {
                c.typing[u.id] = now()
                app.launch { delay(6_500); tx { typingUpdate(c) } }
            } else c.typing.remove(u.id)
            typingUpdate(c)
        }
        "messages.sync" -> {
            val c = ch()
            val after = data.str("lastMessageId")?.toLongOrNull() ?: 0L
            val newer = channelMessages(c, u).filter { it.id > after }.take(200)
            conn.out.trySend(frame("messages.batch", buildJsonObject {
                put("channelId", c.id); put("messages", JsonArray(newer.map { messageJson(it, u) }))
            }))
        }
        "resume" -> (data["channels"] as? JsonArray)?.forEach { e ->
            val entry = e.jsonObject
            val c = channels[entry.str("channelId")]?.takeIf { canSee(it, u) } ?: return@forEach
            val lastId = entry["lastId"]?.jsonPrimitive?.longOrNull ?: 0L
            val newer = channelMessages(c, u).filter { it.id > lastId }
            if (newer.size > setting("resumeMax", 500)) {
                conn.out.trySend(frame("resume.tooOld", buildJsonObject { put("channelId", c.id) }))
                return@forEach
            }
            val batches = newer.chunked(50)
            batches.forEachIndexed { i, batch ->
                conn.out.trySend(frame("resume.batch", buildJsonObject {
                    put("channelId", c.id); put("messages", JsonArray(batch.map { messageJson(it, u) })); put("hasMore", i < batches.lastIndex)
                }))
            }
            conn.out.trySend(frame("resume.complete", buildJsonObject { put("channelId", c.id) }))
        }
        "ping" -> conn.out.trySend(frame("pong", buildJsonObject { data["t"]?.let { put("t", it) } }))
        "message.send" -> postMessage(ch(), u, JsonObject(data + ("type" to (data["msgType"] ?: JsonPrimitive("text")))))
        "message.edit" -> data.req("messageId").let { id -> editMessage(inChannelOf(id), u, id, data.str("content")) }
        "message.delete" -> data.req("messageId").let { id -> deleteMessage(inChannelOf(id), u, id) }
        "message.react", "message.unreact" -> data.req("messageId").let { id ->
            react(inChannelOf(id), u, id, data.str("emoji"), o.str("type") == "message.react")
        }
    }
}
