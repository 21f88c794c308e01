package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.channels.Channel as Queue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// In-memory state of the stand-in server (see StubServer.kt), seeded from stub-seed.json.
// Every read and change runs under the store's lock (tx); WebSocket frames are queued, never awaited.

class ApiError(val status: HttpStatusCode, message: String, val code: String? = null, val wwwAuth: String? = null) :
    Exception(message)

fun bad(message: String): Nothing = throw ApiError(HttpStatusCode.BadRequest, message)
fun forbidden(message: String, code: String? = null): Nothing = throw ApiError(HttpStatusCode.Forbidden, message, code)
fun notFound(what: String): Nothing = throw ApiError(HttpStatusCode.NotFound, "$what not found")

val FOREVER: Instant = Instant.parse("9999-12-31T23:59:59Z")
fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
fun newId(): String = UUID.randomUUID().toString()

val NOTIFY_KEYS = listOf(
    "pushEnabled", "notifyNewPosts", "notifyChatMessages", "notifyReactions", "notifyComments",
    "notifyBreathingReminder", "notifyUnreadChat", "notifyStaleExercise", "notifyStreak",
    "notifyDailyDigest", "notifyConsultationReminder", "notifyMentions",
)
val ROLES = setOf("user", "admin", "moderator", "doctor")
private val TAG_RE = Regex("#([\\p{L}\\p{N}_]+)")
fun tagsOf(text: String?): List<String> = text?.let { t -> TAG_RE.findAll(t).map { it.groupValues[1].lowercase() }.distinct().toList() } ?: emptyList()

class User(
    val id: String, var name: String, val email: String?, val phone: String?, var password: String?,
    var role: String, var verificationStatus: String, val createdAt: Instant, val dmSlug: String? = null,
) {
    var avatarUrl: String? = null
    var statusText: String? = null
    var feedAccess = true
    var screenshotsAllowed = false
    var pendingPassword = false
    var consentAt: Instant? = null
    var bannedAt: Instant? = null
    var banReason: String? = null
    var deletedAt: Instant? = null
    val notify = NOTIFY_KEYS.associateWith { true }.toMutableMap()
    val mutes = HashMap<String, Instant>()               // channelId -> muted until
    val blocks = LinkedHashMap<String, Pair<String?, Instant>>()
    val pushTokens = LinkedHashMap<String, JsonObject>()   // token -> request
    val exports = ArrayList<Instant>()
    val verified get() = verificationStatus == "verified"
    val staff get() = role == "admin" || role == "moderator"
}

class Session(val id: String, val userId: String, val deviceInfo: JsonElement?, val ip: String?, val createdAt: Instant) {
    var refresh = ""
    var expiresAt: Instant = createdAt
    var lastActiveAt: Instant = createdAt
    var revoked = false
}

class Channel(
    val id: String, var name: String, val description: String?, val type: String, val avatarEmoji: String?,
    val allowText: Boolean, val allowVoice: Boolean, val allowVideo: Boolean, val allowReactions: Boolean,
    val adminOnly: Boolean, val members: MutableSet<String>?, // null = public (every verified user)
) {
    val left = HashSet<String>()
    val reads = HashMap<String, Long>()                      // userId -> last read message id
    val hashtags = ArrayList<Triple<String, Boolean, Int?>>()  // label, pinned, pin order
    val typing = LinkedHashMap<String, Instant>()
}

class Message(
    val id: Long, val channelId: String, val senderId: String, var content: String?, val type: String,
    var mediaUrl: String?, val meta: JsonObject?, val replyToId: Long?, val createdAt: Instant,
    val videoFormat: String?, var mediaStatus: String?, val clientNonce: String, val transcodeId: String?,
) {
    var editedAt: Instant? = null
    var deletedAt: Instant? = null
    var pinnedAt: Instant? = null
    var pinnedById: String? = null
    val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
}

class Post(
    val id: String, val title: String?, val body: String, val authorId: String, val mediaUrls: List<String>,
    var pinned: Boolean, val methodology: Boolean, val publishedAt: Instant, val tags: List<String>,
) {
    val likes = LinkedHashSet<String>()
    var deleted = false
}

class Comment(val id: String, val postId: String, val userId: String, val text: String, val createdAt: Instant)

class Conn(val userId: String, val sessionId: String) {
    val out = Queue<String>(Queue.UNLIMITED)
    var activeChannel: String? = null
}

const val CLOSE_FRAME = "\u0000close"

class Store(seed: JsonObject, val settings: Map<String, String>) {
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, Session>()
    val access = HashMap<String, Pair<String, Instant>>()   // access token -> session id, expiry
    val refreshes = HashMap<String, String>()               // current refresh token -> session id
    val channels = LinkedHashMap<String, Channel>()
    val messages = LinkedHashMap<Long, Message>()
    val posts = LinkedHashMap<String, Post>()
    val comments = LinkedHashMap<String, Comment>()
    val consultations = ArrayList<JsonObject>()
    val reports = ArrayList<JsonObject>()
    val metrics = ArrayList<JsonElement>()
    val crashReports = ArrayList<JsonElement>()
    val transcodes = HashMap<String, String?>()             // transcode id -> final url once ready
    val conns = ArrayList<Conn>()
    var nextMessageId = 1000L
    val issuedPassword: String = seed.str("issuedPassword") ?: "changeme-123"
    var versions: JsonObject = seed["versions"]?.jsonObject ?: JsonObject(emptyMap())
    val accessTtlSec = setting("accessTtlSec", 900)
    private val random = SecureRandom()

    fun setting(name: String, default: Long): Long = settings[name]?.toLongOrNull() ?: default

    inline fun <T> tx(block: Store.() -> T): T = synchronized(this) { block() }

    init {
        val t0 = now()
        fun ago(o: JsonObject) = t0.minus(o["minutesAgo"]?.jsonPrimitive?.longOrNull ?: 0L, ChronoUnit.MINUTES)
        fun who(ref: String?) = users.values.firstOrNull { it.email == ref || it.id == ref }?.id ?: error("seed: unknown user $ref")
        seed["users"]?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            val u = User(o.str("id") ?: newId(), o.str("name")!!, o.str("email"), o.str("phone"), o.str("password"),
                o.str("role") ?: "user", o.str("verificationStatus") ?: "pending", ago(o), o.str("dmSlug"))
            u.statusText = o.str("statusText")
            u.feedAccess = o["feedAccess"]?.jsonPrimitive?.booleanOrNull ?: true
            u.screenshotsAllowed = o["screenshotsAllowed"]?.jsonPrimitive?.booleanOrNull ?: false
            if (o["consented"]?.jsonPrimitive?.booleanOrNull == true) u.consentAt = u.createdAt
            users[u.id] = u
        }
        seed["channels"]?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            fun flag(k: String) = o[k]?.jsonPrimitive?.booleanOrNull ?: true
            val c = Channel(o.str("id") ?: newId(), o.str("name")!!, o.str("description"), "public", o.str("avatarEmoji"),
                flag("allowText"), flag("allowVoice"), flag("allowVideo"), flag("allowReactions"),
                o["adminOnly"]?.jsonPrimitive?.booleanOrNull ?: false, null)
            o["hashtags"]?.jsonArray?.forEachIndexed { i, h ->
                val ho = h.jsonObject
                val pinned = ho["pinned"]?.jsonPrimitive?.boolean ?: false
                c.hashtags += Triple(ho.str("label")!!, pinned, if (pinned) i + 1 else null)
            }
            channels[c.id] = c
            o["messages"]?.jsonArray?.forEach { me ->
                val mo = me.jsonObject
                val m = Message(nextMessageId++, c.id, who(mo.str("from")), mo.str("content"), "text", null, null,
                    null, ago(mo), null, null, "", null)
                mo["reactions"]?.jsonObject?.forEach { (emoji, us) -> m.reactions[emoji] = us.jsonArray.map { who(it.jsonPrimitive.content) }.toCollection(LinkedHashSet()) }
                if (mo["pinned"]?.jsonPrimitive?.booleanOrNull == true) { m.pinnedAt = m.createdAt; m.pinnedById = who(mo.str("from")) }
                messages[m.id] = m
            }
        }
        seed["posts"]?.jsonArray?.forEach { e ->
            val o = e.jsonObject
            val p = Post(o.str("id") ?: newId(), o.str("title"), o.str("body")!!, who(o.str("author")),
                o["mediaUrls"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
                o["pinned"]?.jsonPrimitive?.booleanOrNull ?: false, o["methodology"]?.jsonPrimitive?.booleanOrNull ?: false,
                ago(o), o["tags"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList())
            o["likes"]?.jsonArray?.forEach { p.likes += who(it.jsonPrimitive.content) }
            posts[p.id] = p
            o["comments"]?.jsonArray?.forEach { ce ->
                val co = ce.jsonObject
                val c = Comment(newId(), p.id, who(co.str("from")), co.str("text")!!, ago(co))
                comments[c.id] = c
            }
        }
    }

    // ─── Tokens and the 401 forms the client reads (WWW-Authenticate error_description) ───

    private fun token(): String = ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    fun unauthorized(reason: String, message: String = "Unauthorized"): Nothing = throw ApiError(
        HttpStatusCode.Unauthorized, message,
        wwwAuth = "Bearer realm=\"api\", error=\"invalid_token\", error_description=\"$reason\"",
    )

    fun issueTokens(s: Session): JsonObject {
        val a = token()
        val r = token()
        refreshes.remove(s.refresh)
        s.refresh = r
        s.expiresAt = now().plus(setting("refreshTtlDays", 30), ChronoUnit.DAYS)
        s.lastActiveAt = now()
        refreshes[r] = s.id
        access[a] = s.id to now().plusSeconds(accessTtlSec)
        return buildJsonObject { put("accessToken", a); put("refreshToken", r) }
    }

    fun revoke(s: Session) {
        s.revoked = true
        refreshes.remove(s.refresh)
        conns.filter { it.sessionId == s.id }.forEach { kick(it) }
    }

    /** Checks a bearer token; throws the 401 the client expects for each case. */
    fun check(authorization: String?): Pair<Session, User> {
        val tok = authorization?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        if (tok.isNullOrEmpty()) unauthorized("no_token")
        val (sid, exp) = access[tok] ?: unauthorized("token_invalid")
        val s = sessions[sid] ?: unauthorized("token_invalid")
        val u = users[s.userId] ?: unauthorized("User not found")
        if (u.deletedAt != null) unauthorized("Account deleted")
        if (u.bannedAt != null) unauthorized("User is banned")
        if (s.revoked) unauthorized("Session invalidated")
        if (exp.isBefore(now())) unauthorized("token_expired", "Token expired")
        s.lastActiveAt = now()
        return s to u
    }

    fun auth(call: ApplicationCall): User = check(call.request.headers["Authorization"]).second
    fun authOptional(call: ApplicationCall): User? = call.request.headers["Authorization"]?.let { check(it).second }
    fun admin(call: ApplicationCall): User = auth(call).also { if (it.role != "admin") forbidden("Admin access required") }
    fun user(id: String): User = users[id]?.takeIf { it.deletedAt == null } ?: notFound("User")
    fun visibleUsers() = users.values.filter { it.deletedAt == null }

    // ─── Channel access ───

    fun canSee(c: Channel, u: User) = if (c.members == null) u.verified else u.id in c.members
    fun isMember(c: Channel, u: User) = canSee(c, u) && u.id !in c.left
    fun channelFor(id: String, u: User): Channel {
        if (!u.verified) forbidden("Account pending verification")
        val c = channels[id] ?: notFound("Channel")
        if (!canSee(c, u)) forbidden("Not a member of this channel")
        return c
    }
    fun memberIds(c: Channel): List<String> = c.members?.toList() ?: visibleUsers().filter { it.verified }.map { it.id }
    fun mutedUntil(u: User, c: Channel): Instant? = u.mutes[c.id]?.takeIf { it.isAfter(now()) }
    fun canWrite(c: Channel, u: User) = c.allowText && isMember(c, u) && (!c.adminOnly || u.staff) && u.bannedAt == null
    fun channelMessages(c: Channel, viewer: User): List<Message> =
        messages.values.filter { it.channelId == c.id && it.senderId !in viewer.blocks }
    fun message(c: Channel, id: String): Message =
        id.toLongOrNull()?.let { messages[it] }?.takeIf { it.channelId == c.id } ?: notFound("Message")

    fun permissions(c: Channel, u: User) = buildJsonObject {
        put("canSendText", canWrite(c, u))
        put("canSendVoice", c.allowVoice && canWrite(c, u))
        put("canSendVideo", c.allowVideo && canWrite(c, u))
        put("canReact", c.allowReactions && isMember(c, u))
        put("isMuted", mutedUntil(u, c) != null)
        put("isMember", isMember(c, u))
    }

    // ─── WebSocket fan-out ───

    fun frame(type: String, data: JsonElement): String = buildJsonObject { put("type", type); put("data", data) }.toString()
    fun send(userIds: Collection<String>, type: String, data: (User) -> JsonElement?) {
        val ids = userIds.toSet()
        conns.filter { it.userId in ids }.groupBy { it.userId }.forEach { (uid, cs) ->
            val d = users[uid]?.let(data) ?: return@forEach
            val text = frame(type, d)
            cs.forEach { it.out.trySend(text) }
        }
    }
    fun sendMessage(type: String, m: Message) {
        val c = channels[m.channelId] ?: return
        send(memberIds(c), type) { u -> if (m.senderId in u.blocks) null else buildJsonObject { put("message", messageJson(m, u)) } }
    }
    fun kick(conn: Conn) {
        conn.out.trySend(frame("auth_failed", buildJsonObject { put("code", "AUTH_FAILED") }))
        conn.out.trySend(CLOSE_FRAME)
    }
    fun online(userId: String) = conns.any { it.userId == userId }
    fun sendPermissions(u: User, only: Channel? = null) {
        val list = only?.let { listOf(it) } ?: channels.values.filter { canSee(it, u) }
        list.forEach { c -> send(listOf(u.id), "channel.permissions_updated") { buildJsonObject { put("channelId", c.id); put("permissions", permissions(c, u)) } } }
    }

    // ─── JSON views (keys as the client's DTOs read them, with the aliases its twins expect) ───

    fun userJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); opt("email", u.email); opt("phone", u.phone)
        opt("avatarUrl", u.avatarUrl); opt("statusText", u.statusText)
        put("role", u.role); put("verificationStatus", u.verificationStatus)
        val dm = { slug: String -> u.verified && users.values.any { it.dmSlug == slug && it.id != u.id && it.deletedAt == null } }
        put("canDmAdmin", dm("admin"))
        val second = dm("vera")
        listOf("canDmAnna", "canDmOwner", "canDmHost", "canDmSpecialist", "canDmMentor").forEach { put(it, second) }
        put("screenshotsAllowed", u.screenshotsAllowed); put("feedAccess", u.feedAccess)
        put("createdAt", u.createdAt.toString()); opt("specialCategoryConsentAt", u.consentAt?.toString())
    }

    fun adminUserJson(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); opt("email", u.email); opt("phone", u.phone); opt("avatarUrl", u.avatarUrl)
        put("role", u.role); put("verificationStatus", u.verificationStatus); put("createdAt", u.createdAt.toString())
        opt("bannedAt", u.bannedAt?.toString()); opt("banReason", u.banReason)
    }

    fun authorJson(u: User?) = buildJsonObject {
        put("id", u?.id ?: ""); put("name", u?.name ?: "Удалённый пользователь"); opt("avatarUrl", u?.avatarUrl); opt("role", u?.role)
    }

    fun messageJson(m: Message, viewer: User): JsonObject = buildJsonObject {
        val sender = users[m.senderId]
        put("id", m.id.toString()); put("channelId", m.channelId); put("senderId", m.senderId)
        put("sender", authorJson(sender))
        opt("content", m.content); put("type", m.type); opt("mediaUrl", m.mediaUrl)
        m.meta?.let { put("mediaMetadata", it) }
        put("tags", JsonArray(tagsOf(m.content).map(::JsonPrimitive)))
        m.replyToId?.let { rid ->
            put("replyToId", rid.toString())
            messages[rid]?.let { r ->
                val name = users[r.senderId]?.name ?: ""
                val preview = if (r.deletedAt != null) null else r.content?.take(120)
                put("replyTo", buildJsonObject {
                    put("messageId", rid.toString()); put("id", rid.toString()); put("senderName", name)
                    opt("contentPreview", preview); opt("content", preview); put("type", r.type); put("mediaType", r.type)
                    opt("mediaUrl", r.mediaUrl)
                })
            }
        }
        put("reactions", JsonArray(m.reactions.filter { it.value.isNotEmpty() }.map { (emoji, us) ->
            buildJsonObject {
                put("emoji", emoji); put("count", us.size); put("isReacted", viewer.id in us)
                put("users", JsonArray(us.map(::JsonPrimitive)))
            }
        }))
        val c = channels[m.channelId]
        put("readByCount", c?.reads?.count { (uid, last) -> uid != m.senderId && last >= m.id } ?: 0)
        put("createdAt", m.createdAt.toString()); opt("editedAt", m.editedAt?.toString()); opt("deletedAt", m.deletedAt?.toString())
        put("isPinned", m.pinnedAt != null); opt("pinnedAt", m.pinnedAt?.toString()); opt("pinnedById", m.pinnedById)
        opt("videoFormat", m.videoFormat); opt("mediaStatus", m.mediaStatus); put("clientNonce", m.clientNonce)
        put("isFlagged", false)
    }

    fun channelJson(c: Channel, viewer: User) = buildJsonObject {
        val counterpart = c.members?.firstOrNull { it != viewer.id }?.let { users[it] }
        put("id", c.id); put("name", counterpart?.name ?: c.name); opt("description", c.description); put("type", c.type)
        val members = memberIds(c).filter { it !in c.left }
        put("memberCount", members.size); put("onlineCount", members.count(::online))
        val visible = channelMessages(c, viewer).filter { it.deletedAt == null }
        val read = c.reads[viewer.id] ?: 0L
        put("unreadCount", visible.count { it.id > read && it.senderId != viewer.id })
        visible.lastOrNull()?.let { put("lastMessage", messageJson(it, viewer)) }
        put("allowText", c.allowText); put("allowVoice", c.allowVoice); put("allowVideo", c.allowVideo)
        put("allowReactions", c.allowReactions); put("canSendText", canWrite(c, viewer))
        opt("dmCounterpartyId", counterpart?.id); opt("dmCounterpartyAvatarUrl", counterpart?.avatarUrl)
        opt("avatarEmoji", c.avatarEmoji)
    }

    fun postJson(p: Post, viewer: User?) = buildJsonObject {
        put("id", p.id); opt("title", p.title); put("body", p.body); put("authorId", p.authorId)
        put("author", authorJson(users[p.authorId])); put("mediaUrls", JsonArray(p.mediaUrls.map(::JsonPrimitive)))
        put("pinned", p.pinned); put("isMethodologyBlock", p.methodology); put("likesCount", p.likes.size)
        put("commentsCount", comments.values.count { it.postId == p.id })
        put("isLikedByCurrentUser", viewer != null && viewer.id in p.likes)
        put("publishedAt", p.publishedAt.toString()); put("createdAt", p.publishedAt.toString())
        put("tags", JsonArray(p.tags.map(::JsonPrimitive)))
    }

    fun commentJson(c: Comment, viewer: User?) = buildJsonObject {
        val author = authorJson(users[c.userId])
        put("id", c.id); put("postId", c.postId); put("userId", c.userId); put("user", author); put("author", author)
        put("text", c.text); put("body", c.text); put("createdAt", c.createdAt.toString())
        put("isMine", viewer?.id == c.userId); put("isLikedByCurrentUser", false)
    }

    fun sessionJson(s: Session, current: Session) = buildJsonObject {
        put("id", s.id); s.deviceInfo?.let { put("deviceInfo", it) }; opt("ipAddress", s.ip)
        put("createdAt", s.createdAt.toString()); put("expiresAt", s.expiresAt.toString())
        put("lastActiveAt", s.lastActiveAt.toString()); put("isCurrent", s.id == current.id)
    }

    fun notifyJson(u: User) = buildJsonObject {
        NOTIFY_KEYS.forEach { put(it, u.notify[it] ?: true) }
        put("mutedChannels", JsonArray(u.mutes.filterValues { it.isAfter(now()) }.keys.map(::JsonPrimitive)))
    }
}

fun JsonObjectBuilder.opt(key: String, value: String?) { if (value != null) put(key, value) }
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.req(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: bad("$key should not be empty")
fun paged(items: List<JsonElement>, nextCursor: String?) = buildJsonObject {
    put("data", JsonArray(items)); opt("nextCursor", nextCursor); put("hasMore", nextCursor != null)
}
