package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Stand-in server (see StubServer.kt): admin panel and consultation requests.

/** Tells the user's open sockets that their profile and channel rights changed. */
private fun Store.profileChanged(u: User) {
    send(listOf(u.id), "user.profile_updated") { buildJsonObject { put("feedAccess", it.feedAccess); put("user", userJson(it)) } }
    sendPermissions(u)
}

fun Route.adminRoutes(store: Store) {
    get("/admin/dashboard") {
        call.ok(store.tx {
            admin(call)
            val all = visibleUsers()
            val dayAgo = now().minusSeconds(86_400)
            val today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC)
            val weekAgo = now().minusSeconds(7 * 86_400)
            val live = messages.values.filter { it.deletedAt == null }
            buildJsonObject {
                put("totalUsers", all.size)
                put("activeUsers", all.count { u -> online(u.id) || sessions.values.any { it.userId == u.id && !it.revoked && it.lastActiveAt.isAfter(dayAgo) } })
                put("pendingUsers", all.count { it.verificationStatus == "pending" })
                put("messagesToday", live.count { !it.createdAt.isBefore(today) })
                put("messagesThisWeek", live.count { it.createdAt.isAfter(weekAgo) })
                put("postsCount", posts.values.count { !it.deleted })
            }
        })
    }

    get("/admin/users") {
        val search = call.request.queryParameters["search"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        call.ok(store.tx {
            admin(call)
            val found = visibleUsers().filter { u ->
                search == null || listOfNotNull(u.name, u.email, u.phone).any { it.lowercase().contains(search) }
            }.sortedByDescending { it.createdAt }
            buildJsonObject { put("data", JsonArray(found.map(::adminUserJson))); put("total", found.size) }
        })
    }

    get("/admin/users/{id}") { call.ok(store.tx { admin(call); adminUserJson(user(call.parameters["id"]!!)) }) }

    put("/admin/users/{id}/verify") {
        val b = call.body()
        store.tx {
            admin(call)
            val u = user(call.parameters["id"]!!)
            val status = b.req("status")
            if (status !in setOf("verified", "rejected")) bad("status must be one of the following values: verified, rejected")
            u.verificationStatus = status
            // The real backend hands a pending account its first password out of band; here it is the
            // data file's issuedPassword, reported to the waiting app through /auth/pending-credentials.
            if (status == "verified" && u.password == null) {
                u.password = issuedPassword
                u.pendingPassword = true
            }
            profileChanged(u)
        }
        call.done()
    }

    post("/admin/users/{id}/ban") {
        val b = call.body()
        store.tx {
            val me = admin(call)
            val u = user(call.parameters["id"]!!)
            if (u.id == me.id) bad("You cannot ban yourself")
            u.bannedAt = now()
            u.banReason = b.str("reason") ?: "Нарушение правил"
            send(listOf(u.id), "user.banned") { buildJsonObject { put("reason", u.banReason) } }
            conns.filter { it.userId == u.id }.forEach(::kick)
        }
        call.done()
    }

    post("/admin/users/{id}/unban") {
        store.tx {
            admin(call)
            val u = user(call.parameters["id"]!!)
            u.bannedAt = null
            u.banReason = null
        }
        call.done()
    }

    put("/admin/users/{id}/role") {
        val b = call.body()
        store.tx {
            val me = admin(call)
            val u = user(call.parameters["id"]!!)
            val role = b.req("role")
            if (role !in ROLES) bad("role must be one of the following values: ${ROLES.joinToString()}")
            if (u.id == me.id && role != "admin") bad("You cannot remove your own admin role")
            u.role = role
            profileChanged(u)
        }
        call.done()
    }

    post("/consultations") {
        val b = call.body()
        call.ok(store.tx {
            val u = auth(call)
            val at = now().toString()
            val r = buildJsonObject {
                put("id", newId()); put("userId", u.id); put("name", b.req("name")); put("contact", b.req("contact"))
                opt("preferredDate", b.str("preferredDate")); put("topic", b.req("topic")); opt("message", b.str("message"))
                put("status", "pending"); put("createdAt", at); put("updatedAt", at)
            }
            consultations += r
            r
        }, HttpStatusCode.Created)
    }

    get("/consultations/my") {
        call.ok(store.tx { auth(call).let { u -> JsonArray(consultations.filter { it.str("userId") == u.id }.reversed()) } })
    }
}
