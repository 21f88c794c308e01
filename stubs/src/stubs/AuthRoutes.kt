package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Stand-in server (see StubServer.kt): auth and profile routes.

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val PHONE = Regex("^\\+7\\d{10}$")

fun Route.authRoutes(store: Store) {
    post("/auth/register") {
        val b = call.body()
        call.ok(store.tx {
            val name = b.req("name").trim()
            val email = b.str("email")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            val phone = b.str("phone")?.trim()?.takeIf { it.isNotEmpty() }
            if ((email == null) == (phone == null)) bad("Exactly one of email or phone should not be empty")
            if (email != null && !EMAIL.matches(email)) bad("email must be an email")
            if (phone != null && !PHONE.matches(phone)) bad("phone must match /^\\+7\\d{10}$/ regular expression")
            if (users.values.any { it.deletedAt == null && ((email != null && it.email == email) || (phone != null && it.phone == phone)) })
                throw ApiError(HttpStatusCode.Conflict, "User with this ${if (email != null) "email" else "phone"} already exists")
            val u = User(newId(), name, email, phone, null, "user", "pending", now())
            users[u.id] = u
            buildJsonObject { put("user", userJson(u)); put("message", "Registration request submitted; an administrator will review it") }
        }, HttpStatusCode.Created)
    }

    post("/auth/login") {
        val b = call.body()
        val ip = call.request.origin.remoteHost
        call.ok(store.tx {
            val password = b.req("password")
            val email = b.str("email")?.trim()?.lowercase()
            val phone = b.str("phone")?.trim()
            if (email.isNullOrEmpty() && phone.isNullOrEmpty()) bad("email should not be empty")
            val u = users.values.firstOrNull { it.deletedAt == null && ((email != null && it.email == email) || (phone != null && it.phone == phone)) }
                ?: throw ApiError(HttpStatusCode.Unauthorized, "Invalid credentials")
            if (u.password == null) forbidden("Account pending setup by administrator")
            if (u.password != password) throw ApiError(HttpStatusCode.Unauthorized, "Invalid credentials")
            if (u.bannedAt != null) forbidden("User is banned")
            if (u.verificationStatus == "rejected") forbidden("Account verification rejected")
            val s = Session(newId(), u.id, b["deviceInfo"]?.takeIf { it !is JsonNull }, ip, now())
            sessions[s.id] = s
            buildJsonObject { put("user", userJson(u)); put("tokens", issueTokens(s)) }
        })
    }

    post("/auth/refresh") {
        val b = call.body()
        call.ok(store.tx {
            val s = refreshes[b.req("refreshToken")]?.let { sessions[it] }
                ?.takeIf { !it.revoked && it.expiresAt.isAfter(now()) }
                ?: throw ApiError(HttpStatusCode.Unauthorized, "Invalid refresh token")
            val u = users[s.userId]
            if (u == null || u.deletedAt != null) throw ApiError(HttpStatusCode.Unauthorized, "Account deleted")
            if (u.bannedAt != null) forbidden("User is banned")
            issueTokens(s)
        })
    }

    post("/auth/logout") {
        val b = call.body()
        val header = call.request.headers["Authorization"]
        store.tx {
            val byRefresh = b.str("refreshToken")?.let { refreshes[it] }?.let { sessions[it] }
            val s = byRefresh ?: runCatching { check(header).first }.getOrNull() ?: unauthorized("no_token")
            revoke(s)
        }
        call.done()
    }

    get("/auth/pending-credentials") {
        // No bearer: a pending account has no tokens yet, so it is named by the userId query.
        val id = call.request.queryParameters["userId"] ?: bad("userId should not be empty")
        val deadline = System.currentTimeMillis() + store.setting("longPollMs", 20_000)
        while (true) {
            val pending = store.tx { user(id).pendingPassword }
            if (pending || System.currentTimeMillis() >= deadline) {
                call.ok(buildJsonObject { put("hasPendingPassword", pending) })
                break
            }
            delay(500)
        }
    }

    post("/auth/acknowledge-credentials") {
        val id = call.request.queryParameters["userId"] ?: bad("userId should not be empty")
        store.tx { user(id).pendingPassword = false }
        call.done()
    }

    get("/auth/sessions") {
        val header = call.request.headers["Authorization"]
        call.ok(store.tx {
            val (cur, u) = check(header)
            JsonArray(sessions.values.filter { it.userId == u.id && !it.revoked && it.expiresAt.isAfter(now()) }
                .sortedByDescending { it.lastActiveAt }.map { sessionJson(it, cur) })
        })
    }

    delete("/auth/sessions/{id}") {
        val header = call.request.headers["Authorization"]
        store.tx {
            val (_, u) = check(header)
            val s = sessions[call.parameters["id"]]?.takeIf { it.userId == u.id && !it.revoked } ?: notFound("Session")
            revoke(s)
        }
        call.done()
    }

    delete("/auth/sessions") {
        val header = call.request.headers["Authorization"]
        store.tx {
            val (cur, u) = check(header)
            sessions.values.filter { it.userId == u.id && it.id != cur.id && !it.revoked }.forEach(::revoke)
        }
        call.done()
    }

    post("/auth/change-password") {
        val b = call.body()
        val header = call.request.headers["Authorization"]
        store.tx {
            val (cur, u) = check(header)
            // The app's two request classes name the old password differently; both are read.
            val old = b.str("oldPassword") ?: b.str("currentPassword") ?: bad("currentPassword should not be empty")
            val new = b.req("newPassword")
            if (old != u.password) bad("Current password is incorrect")
            if (new.length < 8) bad("password must be longer than or equal to 8 characters")
            u.password = new
            u.pendingPassword = false
            sessions.values.filter { it.userId == u.id && it.id != cur.id && !it.revoked }.forEach(::revoke)
        }
        call.done()
    }

    // ─── Profile ───

    get("/profile") { call.ok(store.tx { userJson(auth(call)) }) }

    put("/profile") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            // The app sends every field, null meaning "leave as is"; an empty status text clears it.
            b.str("name")?.trim()?.let { name ->
                if (name.isEmpty()) bad("name should not be empty")
                if (name.length > 100) bad("name must be shorter than or equal to 100 characters")
                u.name = name
            }
            b.str("statusText")?.let { u.statusText = it.trim().take(140).ifEmpty { null } }
            b.str("avatarUrl")?.let { u.avatarUrl = it.ifBlank { null } }
            userJson(u)
        })
    }

    delete("/profile") {
        store.tx {
            val u = auth(call)
            u.deletedAt = now()
            sessions.values.filter { it.userId == u.id && !it.revoked }.forEach(::revoke)
            channels.values.forEach { c -> c.members?.remove(u.id); c.reads.remove(u.id) }
        }
        call.done()
    }

    post("/profile/export") {
        call.ok(store.tx {
            val u = auth(call)
            u.exports += now()
            buildJsonObject { put("status", "pending"); put("requestedAt", u.exports.last().toString()) }
        }, HttpStatusCode.Accepted)
    }

    get("/profile/notifications") { call.ok(store.tx { notifyJson(auth(call)) }) }

    put("/profile/notifications") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            NOTIFY_KEYS.forEach { k -> b[k]?.jsonPrimitive?.booleanOrNull?.let { u.notify[k] = it } }
            b["mutedChannels"]?.takeIf { it !is JsonNull }?.jsonArray?.let { arr ->
                val wanted = arr.map { it.jsonPrimitive.content }.filter { channels.containsKey(it) }.toSet()
                val changed = (u.mutes.filterValues { it.isAfter(now()) }.keys - wanted) + (wanted - u.mutes.keys)
                u.mutes.keys.retainAll(wanted)
                wanted.forEach { u.mutes.putIfAbsent(it, FOREVER) }
                changed.mapNotNull { channels[it] }.forEach { sendPermissions(u, it) }
            }
            notifyJson(u)
        })
    }

    post("/profile/push-token") {
        val b = call.body()
        store.tx {
            val u = auth(call)
            val token = b.req("token")
            users.values.forEach { it.pushTokens.remove(token) }
            u.pushTokens[token] = b
        }
        call.done(HttpStatusCode.Created)
    }

    post("/profile/special-category-consent") {
        call.ok(store.tx { auth(call).let { u -> u.consentAt = u.consentAt ?: now(); userJson(u) } })
    }

    delete("/profile/special-category-consent") {
        store.tx { auth(call).consentAt = null }
        call.done()
    }

    get("/profile/blocks") {
        call.ok(store.tx {
            JsonArray(auth(call).blocks.map { (id, v) ->
                val blocked = users[id]
                buildJsonObject {
                    put("id", id); opt("name", blocked?.name); opt("avatarUrl", blocked?.avatarUrl); opt("reason", v.first)
                    put("createdAt", v.second.toString())
                }
            })
        })
    }

    post("/profile/blocks/{userId}") {
        val b = call.body()
        store.tx {
            val u = auth(call)
            val target = user(call.parameters["userId"]!!)
            if (target.id == u.id) bad("You cannot block yourself")
            u.blocks.putIfAbsent(target.id, b.str("reason") to now())
        }
        call.done(HttpStatusCode.Created)
    }

    delete("/profile/blocks/{userId}") {
        store.tx { auth(call).blocks.remove(call.parameters["userId"]) ?: notFound("Block") }
        call.done()
    }

    post("/reports") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            val type = b.req("targetType")
            val id = b.req("targetId")
            val exists = when (type) {
                "post" -> posts[id]?.deleted == false
                "message" -> id.toLongOrNull()?.let { messages[it] } != null
                "comment" -> comments.containsKey(id)
                else -> bad("targetType must be one of the following values: post, message, comment")
            }
            if (!exists) notFound(type.replaceFirstChar { it.uppercase() })
            val r = buildJsonObject {
                put("id", newId()); put("status", "pending"); put("createdAt", now().toString())
                put("reporterId", u.id); put("targetType", type); put("targetId", id); put("reason", b.req("reason"))
            }
            reports += r
            r
        }, HttpStatusCode.Created)
    }
}
