/*
 * Guesses a post's media kind from its URL, lowercased, by checking path segments and file
 * endings, and falls back to Image.
 */
package com.midedor.app.ui.feed

enum class PostMediaType {
    Image,
    Video,
    Audio
}

internal fun detectMediaType(url: String): PostMediaType {
    val normalized = url.lowercase()
    return when {
        // Video is tested first, so "/video/a.mp3" counts as Video.
        normalized.contains("/videos/") ||
            normalized.contains("/video/") ||
            normalized.endsWith(".mp4") ||
            normalized.endsWith(".mov") ||
            normalized.endsWith(".m4v") -> PostMediaType.Video
        normalized.contains("/voice/") ||
            normalized.contains("/audio/") ||
            normalized.endsWith(".m4a") ||
            normalized.endsWith(".mp3") ||
            normalized.endsWith(".aac") ||
            normalized.endsWith(".ogg") ||
            normalized.endsWith(".wav") -> PostMediaType.Audio
        else -> PostMediaType.Image
    }
}
