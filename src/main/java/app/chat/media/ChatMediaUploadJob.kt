/*
 * Turns a user-picked content URI into a chat upload request. The file is copied into a private
 * pending folder, its MIME type is resolved, and the job branches on the media class. Images and
 * documents are handed over almost as is. Videos are validated, optionally re-encoded under a
 * remotely supplied config, checked again, and sent as the compressed or the raw copy. Progress
 * and failure are reported only through the shared host controller, whose state is reset on each
 * exit path. The final request goes out as MediaUploadReady through host.viewModel.
 */
package app.chat.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import app.chat.MediaTypeClassifier
import app.chat2.MediaUploadReady
import app.log.DebugLog
import app.log.EventLog
import app.log.LogCategory
import app.log.RequestStats
import app.media.VideoCompressor
import app.ui.common.UiHelpers
import com.midedor.shared.data.api.dto.AndroidVideoEncodingConfig
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat
import org.koin.java.KoinJavaComponent
import update.VersionCheckRepository
import java.io.File

/**
 * Задача загрузки медиа-файла (изображение, видео, документ).
 * Копирует URI во временный файл, классифицирует медиа-тип, при необходимости
 * сжимает видео и отправляет MediaUploadReady в ViewModel.
 */
class ChatMediaUploadJob(
    private val host: VideoRecorderController,
    private val context: Context,
    private val uri: Uri,
    private val chatId: String,
    private val threadId: String,
    private val shape: String?,
) {

    /**
     * Runs the whole pipeline in one suspend call and returns Unit on every path; the outcome is
     * reported only through host callbacks and the view model. Each change to host state is
     * followed by host.onDone, so listeners see the new flags and progress. Cancellation is
     * rethrown after resetting host state, while other exceptions become a host.fail message.
     */
    suspend fun upload() {
        try {
            host.setRecording(true)
            host.progress = 0f
            host.onDone?.invoke()

            // Falls back to the literal name "file" when the provider has no DISPLAY_NAME column,
            // returns an empty cursor, or stores null in that column.
            var fileName = "file"
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) {
                    fileName = c.getString(idx) ?: "file"
                }
            }

            // Copies land in filesDir/pending_media, so the local path handed to the view model
            // points at a file this job owns rather than a URI that may stop being readable.
            val pendingDir = File(context.filesDir, "pending_media")
            if (!pendingDir.exists()) pendingDir.mkdirs()
            // Taking only the last path segment keeps a display name that contains slashes from
            // escaping pendingDir. The millisecond prefix separates repeated picks of files that
            // share a name.
            val storedName = File(fileName).name
            val stableFile = File(pendingDir, "chat_file_${System.currentTimeMillis()}_$storedName")

            // The value is the byte count returned by copyTo, using a 16384-byte buffer. A null
            // stream maps to 0, so an unreadable URI and an empty file both take the failure
            // branch below.
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                stableFile.outputStream().use { output -> input.copyTo(output, 16384) }
            } ?: 0L
            if (copied <= 0L) {
                try {
                    stableFile.delete()
                } catch (_: Exception) {
                }
                host.fail("Не удалось прочитать файл")
                return
            }

            // The resolver type is trusted unless it is null, blank or the generic octet-stream.
            // Only then is the file name's extension consulted.
            var fileMime = context.contentResolver.getType(uri)
            if (fileMime.isNullOrBlank() || fileMime == "application/octet-stream") {
                // Example: the resolver returns null for "Clip.MOV", so ext is "mov". If
                // MimeTypeMap has no entry for it, the when below yields "video/quicktime". An
                // unknown extension keeps the resolver value, or octet-stream if that was null.
                val ext = fileName.substringAfterLast('.', "").lowercase()
                val extensionMime = if (ext.isNotEmpty()) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                } else {
                    null
                }
                // Если MimeTypeMap не знает расширение — известные видео-форматы вручную,
                // иначе исходный тип (или octet-stream).
                fileMime = if (!extensionMime.isNullOrBlank()) {
                    extensionMime
                } else {
                    when (ext) {
                        "mp4", "m4v" -> "video/mp4"
                        "mov" -> "video/quicktime"
                        "webm" -> "video/webm"
                        "mkv" -> "video/x-matroska"
                        "3gp" -> "video/3gpp"
                        "avi" -> "video/x-msvideo"
                        else -> fileMime ?: "application/octet-stream"
                    }
                }
            }
            val mimeType = fileMime

            // The resolved MIME alone picks the branch. Each branch ends in its own return, so
            // nothing after this when runs.
            when (MediaTypeClassifier.fromMime(mimeType)) {
                MediaTypeClassifier.MediaType.IMAGE -> {
                    host.setRecording(false)
                    host.onDone?.invoke()
                    // Media info is read from the local copy, not the URI. Its text summary is
                    // shown through onProgress only when formatMediaInfo produced something.
                    val info = UiHelpers.readMediaInfo(stableFile, mimeType)
                    val sizeInfoText = UiHelpers.formatMediaInfo(info)
                    if (sizeInfoText.isNotEmpty()) {
                        host.onProgress?.invoke(stableFile.absolutePath, sizeInfoText)
                    }
                    EventLog.logInfo(
                        type = "media.image_upload_start",
                        payload = mapOf("bytes" to stableFile.length(), "mime" to mimeType),
                    )
                    if (DebugLog.enabled) {
                        // Dimensions are printed only for a positive width; a null width counts as
                        // 0 and leaves the text empty.
                        val dim = if ((info.width ?: 0) > 0) "${info.width}x${info.height}" else ""
                        DebugLog.log(
                            LogCategory.MEDIA,
                            "upload begin image mime=$mimeType bytes=${stableFile.length()} $dim",
                        )
                        // The upload counter is only touched while debug logging is on.
                        RequestStats.recordUpload(true)
                    }
                    // Images skip any size or duration check and are sent with the metadata read
                    // above.
                    host.viewModel.send(
                        MediaUploadReady(
                            localFilePath = stableFile.absolutePath,
                            mediaType = MessageType.IMAGE,
                            mimeType = mimeType,
                            fileSize = info.sizeBytes,
                            durationMs = info.durationMs,
                            width = info.width,
                            height = info.height,
                            chatId = chatId,
                            threadId = threadId,
                        ),
                    )
                    EventLog.logInfo("media.image_upload_done", emptyMap())
                    return
                }

                MediaTypeClassifier.MediaType.VIDEO -> {
                    val info = UiHelpers.readMediaInfo(stableFile, mimeType)
                    // Rejects copies under 1024 bytes or with a duration of exactly 0. A null
                    // duration does not match 0L, so it passes here and falls to the later checks.
                    if (stableFile.length() < 1024L || info.durationMs == 0L) {
                        host.setRecording(false)
                        host.setOutputPath(null)
                        host.onDone?.invoke()
                        EventLog.logInfo(
                            type = "rejected_video_invalid",
                            payload = mapOf(
                                "bytes" to stableFile.length(),
                                "duration_ms" to info.durationMs,
                                "uri_scheme" to (uri.scheme ?: "unknown"),
                            ),
                        )
                        try {
                            stableFile.delete()
                        } catch (_: Exception) {
                        }
                        host.onFailure?.invoke("Видео ещё не скачано из облака или повреждено. Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.")
                        return
                    }
                    // 7200000 ms is two hours. A null duration counts as 0 and is allowed.
                    if ((info.durationMs ?: 0L) > 7200000L) {
                        host.fail("Видео длиннее 2 часов не поддерживается. Пожалуйста, обрежьте видео или выберите более короткое.")
                        try {
                            stableFile.delete()
                        } catch (_: Exception) {
                        }
                        return
                    }

                    host.setOutputPath("Сжатие видео...")
                    host.onDone?.invoke()

                    val srcBytes = stableFile.length()
                    EventLog.logInfo(
                        type = "video_pipeline_start",
                        payload = mapOf(
                            "source_bytes" to srcBytes,
                            "source_mime" to mimeType,
                            "duration_ms" to (info.durationMs ?: 0L),
                        ),
                    )

                    // Any failure to get the repository from Koin, of any Throwable type, is
                    // treated as missing config, which leads to a raw upload.
                    val clientEncoding: AndroidVideoEncodingConfig? = try {
                        KoinJavaComponent.getKoin().get<VersionCheckRepository>().videoConfigFlow.value
                    } catch (_: Throwable) {
                        null
                    }

                    val compressed: File? = if (clientEncoding != null && clientEncoding.clientCompressEnabled) {
                        try {
                            // Remote values are clamped before use. For example, a config of 20
                            // Mbps and 1920 px becomes 16 Mbps and 1080 px, and 0 Mbps becomes 1.
                            val bitrate = clientEncoding.bitrateMbps.coerceIn(1, 16)
                            val maxPx = clientEncoding.maxDimensionPx.coerceIn(240, 1080)
                            EventLog.logInfo(
                                "compress_start",
                                mapOf("bitrate_mbps" to bitrate, "max_px" to maxPx),
                            )
                            // Compression reads the original URI rather than stableFile. The
                            // per-step progress is written straight into host.progress.
                            VideoCompressor.compressVideo(
                                context = context,
                                srcUri = uri,
                                targetBitrateMbps = bitrate,
                                maxDimensionPx = maxPx,
                                onProgress = { progress ->
                                    host.progress = progress
                                    host.onDone?.invoke()
                                },
                            )
                        } catch (e: kotlinx.coroutines.CancellationException) {
                            // Cancellation must not become a raw-upload fallback. Host state is
                            // reset and the copy removed here before the exception is rethrown so
                            // the coroutine still cancels.
                            host.setRecording(false)
                            host.setOutputPath(null)
                            host.onDone?.invoke()
                            try {
                                stableFile.delete()
                            } catch (_: Exception) {
                            }
                            EventLog.logInfo("compress_cancelled", emptyMap())
                            throw e
                        } catch (e: Exception) {
                            // Any other encoder error yields null, which falls back to uploading
                            // stableFile.
                            EventLog.logError("compress_threw", e)
                            null
                        }
                    } else {
                        EventLog.logInfo(
                            "compress_skipped_raw_upload",
                            mapOf("source_bytes" to stableFile.length()),
                        )
                        null
                    }

                    // A compressed file that looks corrupt is deleted and ignored. The equality
                    // check guards against deleting the raw copy when the compressor hands back
                    // that same file.
                    val compressedCorrupt = compressed != null &&
                        UiHelpers.looksLikeCorruptVideo(compressed)
                    if (compressedCorrupt) {
                        EventLog.logWarn(
                            "compress_output_corrupt",
                            mapOf(
                                "compressed_bytes" to (compressed?.length() ?: 0L),
                                "raw_bytes" to stableFile.length(),
                            ),
                        )
                        if (compressed != null && compressed != stableFile) {
                            try {
                                compressed.delete()
                            } catch (_: Exception) {
                            }
                        }
                    }

                    // Output that isBloated judges too large compared with the raw size is thrown
                    // away. Since the raw copy is then uploaded instead, re-encoding never makes
                    // the upload larger by that measure.
                    val compressedBloated = compressed != null &&
                        compressed != stableFile &&
                        UiHelpers.isBloated(compressed.length(), stableFile.length())
                    if (compressedBloated) {
                        EventLog.logWarn(
                            "compress_bloat_discarded",
                            mapOf(
                                "compressed_bytes" to (compressed?.length() ?: 0L),
                                "raw_bytes" to stableFile.length(),
                            ),
                        )
                        if (compressed != null) {
                            try {
                                compressed.delete()
                            } catch (_: Exception) {
                            }
                        }
                    }

                    // Only output that passed both checks is used; otherwise uploadFile is the raw
                    // copy.
                    val usableCompressed = if (!compressedCorrupt && !compressedBloated) compressed else null
                    val uploadFile = usableCompressed ?: stableFile
                    val uploadMime = "video/mp4"
                    // Post-upload metadata always comes from the file that will actually be sent,
                    // whichever one that is.
                    val outInfo = UiHelpers.readMediaInfo(uploadFile, uploadMime)

                    // Size limits apply to the file being sent, after compression. Each rejection
                    // removes both temporary files before returning.
                    when (MediaTypeClassifier.fromSize(uploadFile.length())) {
                        MediaTypeClassifier.SizeValidation.TOO_LARGE -> {
                            host.fail("Видео слишком большое (максимум 1 ГБ)")
                            try {
                                stableFile.delete()
                            } catch (_: Exception) {
                            }
                            if (compressed != null && compressed != stableFile) {
                                try {
                                    compressed.delete()
                                } catch (_: Exception) {
                                }
                            }
                            return
                        }

                        MediaTypeClassifier.SizeValidation.TOO_SMALL -> {
                            host.fail("Видео ещё не скачано из облака или повреждено. Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.")
                            try {
                                stableFile.delete()
                            } catch (_: Exception) {
                            }
                            if (compressed != null && compressed != stableFile) {
                                try {
                                    compressed.delete()
                                } catch (_: Exception) {
                                }
                            }
                            return
                        }

                        MediaTypeClassifier.SizeValidation.VALID -> Unit
                    }
                    // Second duration check, run on the chosen file. It catches output that
                    // carries no playable length even though its size was acceptable.
                    if (outInfo.durationMs == 0L) {
                        host.setRecording(false)
                        host.setOutputPath(null)
                        host.onDone?.invoke()
                        EventLog.logInfo(
                            type = "rejected_video_invalid",
                            payload = mapOf(
                                "bytes" to uploadFile.length(),
                                "duration_ms" to null,
                                "stage" to "post_compress",
                            ),
                        )
                        try {
                            stableFile.delete()
                        } catch (_: Exception) {
                        }
                        if (compressed != null && compressed != stableFile) {
                            try {
                                compressed.delete()
                            } catch (_: Exception) {
                            }
                        }
                        host.onFailure?.invoke("Видео ещё не скачано из облака или повреждено. Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.")
                        return
                    }

                    // The "Загрузка..." label is set and then cleared right away, since the work
                    // left here only hands off to the view model.
                    host.setOutputPath("Загрузка...")
                    host.onDone?.invoke()

                    host.setRecording(false)
                    host.setOutputPath(null)
                    host.onDone?.invoke()

                    val sizeInfoText = UiHelpers.formatMediaInfo(outInfo)
                    if (sizeInfoText.isNotEmpty()) {
                        host.onProgress?.invoke(uploadFile.absolutePath, sizeInfoText)
                    }
                    // Shape matching ignores case; null or any value other than "circle" gives
                    // RECTANGLE.
                    val videoFormat = if (shape?.lowercase() == "circle") VideoFormat.CIRCLE else VideoFormat.RECTANGLE
                    // The fixed mp4 type is claimed only for compressed output. A raw fallback
                    // keeps the MIME resolved from the source.
                    val finalUploadMime = if (usableCompressed != null) uploadMime else mimeType
                    EventLog.logInfo(
                        type = "dispatch_video_ready",
                        payload = mapOf(
                            "upload_bytes" to outInfo.sizeBytes,
                            "compressed" to (usableCompressed != null),
                            "raw_fallback" to compressedCorrupt,
                            "mime" to finalUploadMime,
                            "format" to videoFormat.name,
                        ),
                    )
                    if (DebugLog.enabled) {
                        val dim = if ((outInfo.width ?: 0) > 0) "${outInfo.width}x${outInfo.height}" else ""
                        val dur = if ((outInfo.durationMs ?: 0L) > 0L) " dur=${outInfo.durationMs}ms" else ""
                        DebugLog.log(
                            LogCategory.MEDIA,
                            "upload begin video/${videoFormat.name.lowercase()} mime=$finalUploadMime bytes=${outInfo.sizeBytes} $dim$dur",
                        )
                        RequestStats.recordUpload(true)
                    }
                    // Video requests also carry videoFormat. The path points at the compressed
                    // file when one was usable.
                    host.viewModel.send(
                        MediaUploadReady(
                            localFilePath = uploadFile.absolutePath,
                            mediaType = MessageType.VIDEO,
                            mimeType = finalUploadMime,
                            fileSize = outInfo.sizeBytes,
                            durationMs = outInfo.durationMs,
                            width = outInfo.width,
                            height = outInfo.height,
                            videoFormat = videoFormat,
                            chatId = chatId,
                            threadId = threadId,
                        ),
                    )
                    // The raw copy is deleted only when the compressed file was sent. On a raw
                    // upload its path is now held by the view model and must stay on disk.
                    if (usableCompressed != null) {
                        try {
                            stableFile.delete()
                        } catch (_: Exception) {
                        }
                    }
                    return
                }

                MediaTypeClassifier.MediaType.DOCUMENT -> {
                    // The limit is 20971520 bytes, which is 20 × 1024 × 1024. Unlike videos,
                    // documents are not compressed, so the check runs on the copy directly.
                    if (stableFile.length() > 20971520L) {
                        host.fail("Файл слишком большой (максимум 20 МБ)")
                        try {
                            stableFile.delete()
                        } catch (_: Exception) {
                        }
                        return
                    }
                    host.setRecording(false)
                    host.onDone?.invoke()
                    val absolutePath = stableFile.absolutePath
                    // Documents also carry the user-visible fileName taken from the provider, not
                    // the timestamped name on disk.
                    host.viewModel.send(
                        MediaUploadReady(
                            localFilePath = absolutePath,
                            mediaType = MessageType.FILE,
                            mimeType = mimeType,
                            fileSize = stableFile.length(),
                            fileName = fileName,
                            chatId = chatId,
                            threadId = threadId,
                        ),
                    )
                    return
                }

                // Types the classifier does not accept are rejected, and the copy made earlier is
                // removed.
                MediaTypeClassifier.MediaType.UNSUPPORTED -> {
                    host.fail("Неподдерживаемый тип файла")
                    try {
                        stableFile.delete()
                    } catch (_: Exception) {
                    }
                    return
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // This resets the same host fields as the inner compression handler for cancellation
            // anywhere else in the job. It then rethrows so structured concurrency still sees the
            // cancel.
            host.setRecording(false)
            host.setOutputPath(null)
            host.onDone?.invoke()
            throw e
        } catch (e: Exception) {
            // Every other failure, including I/O errors during the copy, reaches the user through
            // host.fail with the exception's message.
            host.fail("Ошибка: ${e.message}")
        }
    }
}
