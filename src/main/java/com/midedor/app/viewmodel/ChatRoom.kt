package com.midedor.app.viewmodel

import android.net.Uri

import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.viewmodel.chat.compressVideoWithTransformer
import com.midedor.shared.domain.model.MessageStatus

import java.io.File

// Mime-типы, которые маршрутизируются как документы.
private val DOCUMENT_MIMES = setOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "text/plain",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-excel",
    "application/zip",
    "application/x-zip-compressed",
)

/**
 * 1 GiB = 1,073,741,824 bytes.
 */
const val MAX_VIDEO_BYTES: Long = 1024L * 1024L * 1024L
/**
 * 1 KiB. validateVideoSize rejects anything smaller as TOO_SMALL.
 */
const val MIN_VIDEO_BYTES: Long = 1024L
/**
 * Two hours = 7,200,000 ms.
 */
const val MAX_VIDEO_DURATION_MS: Long = 2L * 60L * 60L * 1000L
/**
 * 20 MiB = 20,971,520 bytes.
 */
const val MAX_DOCUMENT_BYTES: Long = 20L * 1024L * 1024L

/**
 * Чистая классификация mime'а из picker'а в тип медиа.
 */
internal fun resolveMediaType(mime: String): MediaRouteType = when {
    mime.startsWith("image/") -> MediaRouteType.IMAGE
    mime.startsWith("video/") -> MediaRouteType.VIDEO
    mime in DOCUMENT_MIMES -> MediaRouteType.DOCUMENT
    else -> MediaRouteType.UNSUPPORTED
}

/**
 * Берёт настройки кодирования видео из MinVersionCheck и передаёт их в
 * `compressVideoWithTransformer`. Без серверного конфига используются
 * значения по умолчанию.
 */
suspend fun compressVideoForUpload(
    context: android.content.Context,
    source: Uri,
    onProgress: ((Float) -> Unit)? = null,
): File? {
    // Looked up from global Koin on every call. Koin throws if MinVersionCheck is not registered.
    val minVersion = org.koin.java.KoinJavaComponent.getKoin()
        .get<com.midedor.app.feature.version.MinVersionCheck>()
    val videoEncoding = minVersion.androidVideoEncoding.value
    // A server value of 32 is clamped to 16. Without config the bitrate is 4.
    val bitrateMbps = videoEncoding?.bitrateMbps?.coerceIn(1, 16) ?: 4
    // A server value of 2160 is clamped to 1080. Without config the limit is 720.
    val maxPx = videoEncoding?.maxDimensionPx?.coerceIn(240, 1080) ?: 720

    // "source" only shows whether server config existed, even if its values were clamped.
    MediaUploadBreadcrumbs.record(
        "compress_config",
        mapOf(
            "bitrate_mbps" to bitrateMbps,
            "max_px" to maxPx,
            "source" to if (videoEncoding != null) "server" else "fallback",
        )
    )
    MediaUploadBreadcrumbs.record("compress_start")

    return compressVideoWithTransformer(
        context = context,
        source = source,
        maxDimensionPx = maxPx,
        bitrateMbps = bitrateMbps,
        onProgress = onProgress,
    )
}

/**
 * Чистая функция разрешения id оптимистичного сообщения для удаления при ошибке
 * отправки. Ищет первое сообщение, у которого [Message.clientNonce] или
 * [Message.id] совпадает с [failedMessageId].
 *
 * Возвращает id найденного сообщения или null, если найти нельзя / статус не PENDING.
 */
internal fun resolveFailedOptimisticId(
    messages: List<com.midedor.shared.domain.model.Message>,
    failedMessageId: String,
): String? =
    messages.firstOrNull { it.clientNonce == failedMessageId || it.id == failedMessageId }
        ?.takeIf { it.status == MessageStatus.PENDING }
        ?.id

fun validateVideoSize(sizeBytes: Long): VideoSizeValidation = when {
    // Both bounds are inclusive: exactly 1 GiB or exactly 1 KiB passes. Negative sizes count as
    // TOO_SMALL.
    sizeBytes > MAX_VIDEO_BYTES -> VideoSizeValidation.TOO_LARGE
    sizeBytes < MIN_VIDEO_BYTES -> VideoSizeValidation.TOO_SMALL
    else -> VideoSizeValidation.OK
}
