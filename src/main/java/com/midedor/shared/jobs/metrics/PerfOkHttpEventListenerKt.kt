@file:JvmName("PerfOkHttpEventListenerKt")

package com.midedor.shared.jobs.metrics

/**
 * Classify a request URL path into a low-cardinality endpoint category.
 */
fun classifyEndpoint(path: String): String = when {
    "/api/v1/auth/refresh" in path || "/auth/refresh" in path -> "auth-refresh"
    "/api/v1/media/signed/" in path || "media/signed" in path -> "media-signed"
    "/api/v1/media/file/" in path || "media/file" in path -> "media-file"
    "/api/v1/channels" in path || "/channels" in path -> "channels"
    "/api/v1/messages" in path || "/messages" in path -> "messages"
    "/api/v1/feed" in path || "/feed" in path -> "feed"
    "/api/v1/profile" in path || "/profile" in path -> "profile"
    else -> "other"
}
