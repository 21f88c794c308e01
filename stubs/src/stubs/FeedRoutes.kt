package stubs

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Stand-in server (see StubServer.kt): feed, posts, comments.

/** Guests read the feed without a token; a signed-in user without feed access gets the 403 gate. */
private fun Store.reader(call: ApplicationCall): User? = authOptional(call)?.also {
    if (!it.feedAccess) forbidden("Feed access denied", "FEED_ACCESS_DENIED")
}

private fun Store.post(id: String?): Post = posts[id]?.takeIf { !it.deleted } ?: notFound("Post")

fun Route.feedRoutes(store: Store) {
    get("/feed") {
        val q = call.request.queryParameters
        call.ok(store.tx {
            val u = reader(call)
            val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
            val tag = q["tag"]?.removePrefix("#")?.takeIf { it.isNotBlank() }
            // The methodology post is opened by its fixed id from the feed header, not listed.
            val all = posts.values.filter { !it.deleted && !it.methodology && (tag == null || it.tags.any { t -> t.equals(tag, true) }) }
                .sortedByDescending { it.publishedAt }
            val from = q["cursor"]?.let { cur -> all.indexOfFirst { it.id == cur }.takeIf { it >= 0 }?.plus(1) ?: bad("Unknown cursor") } ?: 0
            val page = all.drop(from).take(limit)
            paged(page.map { postJson(it, u) }, if (from + page.size < all.size) page.lastOrNull()?.id else null)
        })
    }

    get("/feed/pinned") {
        call.ok(store.tx {
            val u = reader(call)
            JsonArray(posts.values.filter { it.pinned && !it.deleted }.sortedByDescending { it.publishedAt }.map { postJson(it, u) })
        })
    }

    get("/posts/{id}") { call.ok(store.tx { postJson(post(call.parameters["id"]), reader(call)) }) }

    post("/posts/{id}/reactions") {
        val b = call.body()
        store.tx {
            val u = reader(call) ?: unauthorized("no_token")
            if (b.str("emoji")?.isBlank() == true) bad("emoji should not be empty")
            post(call.parameters["id"]).likes += u.id
        }
        call.done(HttpStatusCode.Created)
    }

    delete("/posts/{id}/reactions") {
        store.tx { (reader(call) ?: unauthorized("no_token")).let { u -> post(call.parameters["id"]).likes -= u.id } }
        call.done()
    }

    get("/posts/{id}/comments") {
        val cursor = call.request.queryParameters["cursor"]
        val limit = (call.request.queryParameters["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 50)
        call.ok(store.tx {
            val u = reader(call)
            val p = post(call.parameters["id"])
            val all = comments.values.filter { it.postId == p.id }.sortedBy { it.createdAt }
            val from = cursor?.let { cur -> all.indexOfFirst { it.id == cur }.takeIf { it >= 0 }?.plus(1) ?: bad("Unknown cursor") } ?: 0
            val page = all.drop(from).take(limit)
            paged(page.map { commentJson(it, u) }, if (from + page.size < all.size) page.lastOrNull()?.id else null)
        })
    }

    post("/posts/{id}/comments") {
        val b = call.body()
        call.ok(store.tx {
            val u = reader(call) ?: unauthorized("no_token")
            val p = post(call.parameters["id"])
            val text = b.req("text").trim()
            if (text.length > 2000) bad("text must be shorter than or equal to 2000 characters")
            val c = Comment(newId(), p.id, u.id, text, now())
            comments[c.id] = c
            commentJson(c, u)
        }, HttpStatusCode.Created)
    }

    delete("/comments/{id}") {
        store.tx {
            val u = reader(call) ?: unauthorized("no_token")
            val c = comments[call.parameters["id"]] ?: notFound("Comment")
            if (c.userId != u.id && !u.staff) forbidden("You can only delete your own comments")
            comments.remove(c.id)
        }
        call.done()
    }

    post("/posts/{id}/pin") {
        call.ok(store.tx {
            admin(call)
            val p = post(call.parameters["id"])
            p.pinned = !p.pinned
            buildJsonObject { put("id", p.id); put("pinned", p.pinned) }
        })
    }

    delete("/posts/{id}") {
        store.tx {
            // An admin deletes any post, its author their own.
            val u = auth(call)
            val p = post(call.parameters["id"])
            if (u.role != "admin" && p.authorId != u.id) forbidden("Admin access required")
            p.deleted = true
        }
        call.done()
    }
}
