/*
 * Wraps an image uri as a token source whose token ignores the uri.
 */
package app.chat.media

import android.net.Uri

/** Вложение: изображение по uri. */
data class ImageAttachment(val uri: Uri) : TokenSource {
    override fun getToken(): String = "Фото"

    override fun toString(): String = "Image(uri=$uri)"
}
