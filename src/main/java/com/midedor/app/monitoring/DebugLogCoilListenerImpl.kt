/*
 * Turns Coil image load outcomes into MEDIA entries in DebugLog and tallies them in
 * DebugLogCounters, doing nothing while DebugLogSettings.isEnabledFast() returns false. Each entry
 * is labelled with the last path segment of the request data; successes add a size estimate,
 * failures the exception class name.
 */
package com.midedor.app.monitoring

import coil.EventListener
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Drops the query, then trailing slashes, then keeps what follows the last slash:
 * "/img/cat.png?w=5" gives "cat.png", "/img/" gives "img"; if that leaves nothing, as for "/", the
 * query-stripped string is returned instead.
 */
private fun lastSegment(url: String): String {
    val clean = url.substringBefore('?')
    return clean.trimEnd('/').substringAfterLast('/').ifEmpty { clean }
}

internal object DebugLogCoilListenerImpl : EventListener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (!DebugLogSettings.isEnabledFast()) return
        DebugLogCounters.noteImage(true)
        val label = lastSegment(request.data.toString())
        // Rough byte estimate: w*h*4, as for a decoded ARGB_8888 buffer.
        // The on-wire size can differ substantially, but we can't get to
        // that byte count from the drawable.
        val approxBytes = result.drawable.intrinsicWidth.toLong() *
            result.drawable.intrinsicHeight.toLong() * 4L
        // Binary units: a 1000×1000 image estimates 4,000,000 bytes and shows as " (3.8 MB)".
        val size = when {
            approxBytes >= 1024L * 1024L ->
                " (" + String.format("%.1f MB", approxBytes / (1024.0 * 1024.0)) + ")"
            approxBytes >= 1024L ->
                " (" + String.format("%.0f KB", approxBytes / 1024.0) + ")"
            // A non-positive estimate gets no size suffix and adds nothing to the byte counter.
            approxBytes > 0 -> " ($approxBytes B)"
            else -> ""
        }
        if (approxBytes > 0) DebugLogCounters.addBytes(approxBytes)
        DebugLog.record(DebugLog.Category.MEDIA, "load ok $label$size")
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (!DebugLogSettings.isEnabledFast()) return
        DebugLogCounters.noteImage(false)
        val label = lastSegment(request.data.toString())
        val cause = result.throwable.javaClass.simpleName
        DebugLog.record(DebugLog.Category.MEDIA, "FAIL $label ($cause)")
    }
}
