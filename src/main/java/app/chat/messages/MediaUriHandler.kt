/*
 * Sends media uris from pickers either to a pending-video state or to an upload through the view
 * model. The branch fixed at construction decides whether invoke expects a list of uris or a
 * single nullable uri. For a single uri, the mime type comes from the content resolver first. If
 * that is missing, the extension of the display name is looked up in MimeTypeMap, and then in a
 * small built-in table of video types. Only a result starting with "video/" goes to the pending
 * state.
 */
package app.chat.messages

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableState
import app.chat.ChatViewModel
import java.util.Locale

class MediaUriHandler(private val branch: Int, private val context: Context, private val chatRoomViewModel: ChatViewModel, private val pendingVideoUriState: MutableState<Uri?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (branch) {
            0 -> { // several picked uris: the first becomes the pending video, the rest are uploaded
                // A value that is not a list throws at this cast; an empty list changes nothing
                // and uploads nothing.
                val uris: List<Uri> = @Suppress("UNCHECKED_CAST") (value as List<Uri>)
                val first = uris.firstOrNull()
                if (first != null) {
                    // Any earlier pending video is overwritten. With [a, b, c], a becomes pending
                    // and b then c are uploaded in that order.
                    pendingVideoUriState.value = first
                    uris.drop(1).forEach { uri ->
                        chatRoomViewModel.uploadMedia(context, uri)
                    }
                }
            }
            else -> { // one picked uri: videos become the pending video, anything else is uploaded
                // A null value skips all work, so nothing is set or uploaded.
                val uri: Uri? = value as Uri?
                uri?.let { capturedUri ->
                    // fall back to the file extension when the resolver gives no usable mime type
                    val mime = context.contentResolver.getType(capturedUri).orEmpty().let { raw ->
                        if (raw.isBlank() || raw == "application/octet-stream") {
                            val fileName = context.contentResolver.query(capturedUri, null, null, null, null)?.use { cursor ->
                                val nameColumn = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                // Gives an empty name when the name column is absent or the cursor
                                // has no rows; a null cursor also ends up as an empty name through
                                // orEmpty below.
                                if (nameColumn >= 0 && cursor.moveToFirst()) cursor.getString(nameColumn).orEmpty() else ""
                            }.orEmpty()
                            // A name without a dot gives an empty extension, which no lookup
                            // matches; for example "Clip.MOV" gives "mov" and "clip" gives "".
                            val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                            MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension)
                                .orEmpty()
                                .ifBlank {
                                    when (extension) {
                                        "mp4", "m4v" -> "video/mp4"
                                        "mov" -> "video/quicktime"
                                        "webm" -> "video/webm"
                                        "3gp" -> "video/3gpp"
                                        "mkv" -> "video/x-matroska"
                                        else -> ""
                                    }
                                }
                        } else raw
                    }
                    // When every lookup fails the mime type is empty, which counts as not video,
                    // so the uri is uploaded.
                    if (mime.startsWith("video/")) {
                        pendingVideoUriState.value = capturedUri
                    } else {
                        chatRoomViewModel.uploadMedia(context, capturedUri)
                    }
                }
            }
        }
    }
}
