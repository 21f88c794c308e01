/*
 * Only the public constructor is usable, and it fixes the format to "rectangle"; durationMs may be
 * null.
 */
package app.chat.media

import android.net.Uri

/** Вложение: видео формата "rectangle" с необязательной длительностью. */
data class VideoAttachment private constructor(
    val uri: Uri,
    val videoFormat: String,
    val durationMs: Long?
) : TokenSource {
    /**
     * This constructor is the only way to build the class, because the primary constructor, which
     * takes a format, is private.
     */
    constructor(uri: Uri, durationMs: Long?) : this(uri, "rectangle", durationMs)

    override fun getToken(): String = "Видео"

    override fun toString(): String = "Video(uri=$uri, videoFormat=$videoFormat, durationMs=$durationMs)"
}
