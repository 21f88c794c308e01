/*
 * Picks a content type for an upload from the file name. Images, voice and video match a
 * lowercased extension against a short fixed list, with one fallback type per kind. Documents use
 * the JDK's name-based guess instead.
 */
package com.midedor.shared.data.api

import java.net.URLConnection

/**
 * Content type for an upload, from the file name's extension (case-insensitive).
 */
object MimeResolver {
    fun forImage(filename: String): String = when (extensionOf(filename)) {
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    fun forVoice(filename: String): String = when (extensionOf(filename)) {
        "ogg", "opus" -> "audio/ogg"
        "mp3" -> "audio/mpeg"
        "webm" -> "audio/webm"
        else -> "audio/mp4"
    }

    fun forVideo(filename: String): String = when (extensionOf(filename)) {
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        else -> "video/mp4"
    }

    /**
     * Falls back to application/octet-stream when the JDK knows no type for the name.
     */
    fun forDocument(filename: String): String =
        URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream"

    /**
     * Takes the text after the last dot and lowercases it, e.g. "Photo.PNG" gives "png"; a name
     * with no dot matches no case and takes the fallback.
     */
    private fun extensionOf(filename: String): String = filename.substringAfterLast('.', "").lowercase()
}
