package app.chat2

import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat

/**
 * Медиафайл готов к отправке сообщением.
 * mimeType — MIME-тип файла (например, "image/jpeg").
 * videoFormat — формат видео.
 * durationMs — длительность медиа в мс.
 * fileName — оригинальное имя файла.
 * fileSize — размер файла в байтах.
 * width/height — размеры в пикселях.
 * waveform — амплитуды голосовой заметки.
 */
data class MediaUploadReady(
    val localFilePath: String,
    val mimeType: String,
    val mediaType: MessageType,
    val caption: String? = null,
    val videoFormat: VideoFormat? = null,
    val durationMs: Long? = null,
    val replyToId: String?,
    val waveform: List<Any?>? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val width: Int? = null,
    val height: Int? = null
) : ChatAction
