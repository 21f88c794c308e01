/*
 * Reads size, dimensions and duration from a local media file and turns them into short display
 * strings. extractMediaMetadata picks an extractor by MIME prefix. Each extractor returns a
 * size-and-type-only LocalMediaMetadata when reading throws, and the retriever-based ones release
 * their MediaMetadataRetriever in finally. buildMetadataSummary then joins the formatted size,
 * dimensions and duration. looksLikeCorruptVideo is a separate check that samples three frames and
 * scores each with frameNoise.
 */
package com.midedor.app.ui.chat.util

import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import java.io.File

fun formatMediaDuration(durationMs: Long): String {
    // Integer division drops the sub-second remainder: 3,725,900 ms gives 3725 s, so h=1, m=2, s=5
    // and "1:02:05", while 45,000 ms gives "0:45" with unpadded minutes.
    val totalSec = durationMs / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) "${h}:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
           else "${m}:${s.toString().padStart(2, '0')}"
}

fun formatMediaSize(bytes: Long): String = when {
    // Zero or negative sizes give an empty string, so callers can skip the part.
    bytes <= 0 -> ""
    bytes < 1024 -> "${bytes} B"
    // Steps are 1024-based and KB is truncated, so 1536 bytes gives "1 KB"; 2,516,582 bytes gives
    // "2.4 MB", and String.format uses the default locale, so the decimal separator may be a
    // comma.
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}

/**
 * Facts read from a local media file before upload; what could not be read stays null.
 */
data class LocalMediaMetadata(
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val sizeBytes: Long = 0L,
    val mimeType: String? = null,
)

fun formatDimensions(width: Int, height: Int): String = "${width}×${height}"

/**
 * Извлекает медиа-метаданные из файла.
 * @param file файл медиа
 * @param mimeType MIME-тип контента
 */
fun extractMediaMetadata(file: File, mimeType: String?): LocalMediaMetadata {
    // File.length() returns 0 for a missing file, which later hides the size in the summary.
    val sizeBytes = file.length()
    // Lowercasing makes the prefix match case-insensitive; a null type becomes empty and falls to
    // the else branch, which keeps the caller's original, unlowercased mimeType.
    val mime = mimeType?.lowercase() ?: ""
    return when {
        mime.startsWith("image/") -> extractImageMetadata(file, mime, sizeBytes)
        mime.startsWith("video/") -> extractVideoMetadata(file, mime, sizeBytes)
        mime.startsWith("audio/") -> extractAudioMetadata(file, mime, sizeBytes)
        else -> LocalMediaMetadata(sizeBytes = sizeBytes, mimeType = mimeType)
    }
}

private fun extractImageMetadata(file: File, mime: String, sizeBytes: Long): LocalMediaMetadata {
    return try {
        // inJustDecodeBounds makes decodeStream read only the header and fill outWidth/outHeight
        // without allocating pixels; the returned bitmap is null and ignored.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        file.inputStream().use { BitmapFactory.decodeStream(it, null, opts) }
        // The bounds stay non-positive when the header can't be decoded, and takeIf turns those
        // into null.
        LocalMediaMetadata(
            width = opts.outWidth.takeIf { it > 0 },
            height = opts.outHeight.takeIf { it > 0 },
            sizeBytes = sizeBytes,
            mimeType = mime
        )
    } catch (e: Exception) {
        LocalMediaMetadata(sizeBytes = sizeBytes, mimeType = mime)
    }
}

/**
 * Грубая детекция битого/усечённого видео: сэмплирует несколько кадров и сравнивает
 * соседние по горизонтали пиксели — у реального видео они коррелируют, у мусорных
 * кадров нет. Если ни один кадр не декодировался, видео тоже считается битым.
 * Best-effort: любой exception -> считаем видео нормальным.
 */
fun looksLikeCorruptVideo(file: File): Boolean {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // A missing or non-numeric duration, or one of zero or less, counts as not corrupt.
        val durationMs = durationStr?.toLongOrNull() ?: return false
        if (durationMs <= 0) return false
        // getFrameAtTime takes microseconds; a 10,000 ms clip is sampled at 2,500,000, 5,000,000
        // and 7,500,000 µs.
        val durUs = durationMs * 1000
        val sampleTimesUs = longArrayOf(durUs / 4, durUs / 2, 3 * durUs / 4)
        var anyDecoded = false
        for (timeUs in sampleTimesUs) {
            val noise = frameNoise(retriever, timeUs)
            // Frames that could not be fetched are skipped; the first decoded frame with a mean
            // luma difference above 30 ends the check as corrupt.
            if (noise < 0) continue
            anyDecoded = true
            if (noise > 30.0) return true
        }
        // Reached with no noisy frame, so the result is true only when none of the three samples
        // decoded.
        !anyDecoded
    } catch (e: Exception) {
        false
    } finally {
        try { retriever.release() } catch (e: Exception) { }
    }
}

/**
 * Средняя абсолютная разница яркости (0..255) между соседними по горизонтали пикселями
 * кадра на этой позиции. Для кадров меньше 8×8 возвращает 0.
 * Возвращает -1., если кадр не удалось получить/декодировать.
 */
private fun frameNoise(retriever: MediaMetadataRetriever, timeUs: Long): Double {
    // CLOSEST_SYNC returns the nearest sync frame, which may not be exactly at timeUs.
    val bmp = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: return -1.0
    val w = bmp.width
    val h = bmp.height
    if (w < 8 || h < 8) {
        bmp.recycle()
        return 0.0
    }
    // The strides sample about 48 columns per row and 48 rows: a 1920×1080 frame gives strideX 40
    // and strideY 22, so 48 pixel pairs in each of 50 rows.
    val strideX = (w / 48).coerceAtLeast(1)
    val strideY = (h / 48).coerceAtLeast(1)
    var total = 0L
    var count = 0L
    var y = 0
    while (y < h) {
        var x = 1
        while (x < w) {
            val c0 = bmp.getPixel(x - 1, y)
            val c1 = bmp.getPixel(x, y)
            // Integer-weighted luma, 0.30R + 0.59G + 0.11B, stays within 0..255; white gives 255.
            val l0 = (Color.red(c0) * 30 + Color.green(c0) * 59 + Color.blue(c0) * 11) / 100
            val l1 = (Color.red(c1) * 30 + Color.green(c1) * 59 + Color.blue(c1) * 11) / 100
            total += kotlin.math.abs(l1 - l0)
            count++
            x += strideX
        }
        y += strideY
    }
    bmp.recycle()
    return if (count > 0) total.toDouble() / count else 0.0
}

/**
 * Each field is null when its key is absent or not a number; a failing setDataSource loses all
 * three.
 */
private fun extractVideoMetadata(file: File, mime: String, sizeBytes: Long): LocalMediaMetadata {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        LocalMediaMetadata(
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
            sizeBytes = sizeBytes,
            mimeType = mime
        )
    } catch (e: Exception) {
        LocalMediaMetadata(sizeBytes = sizeBytes, mimeType = mime)
    } finally {
        // Errors from release are swallowed so they can't replace the value already being
        // returned.
        try { retriever.release() } catch (e: Exception) { }
    }
}

/**
 * Only duration is read, so audio never gets width or height.
 */
private fun extractAudioMetadata(file: File, mime: String, sizeBytes: Long): LocalMediaMetadata {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.absolutePath)
        LocalMediaMetadata(
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
            sizeBytes = sizeBytes,
            mimeType = mime
        )
    } catch (e: Exception) {
        LocalMediaMetadata(sizeBytes = sizeBytes, mimeType = mime)
    } finally {
        try { retriever.release() } catch (e: Exception) { }
    }
}

/**
 * Строит краткую строку метаданных для отображения.
 * Пример: "2.4 MB · 1920×1080 · 0:45"
 */
fun buildMetadataSummary(meta: LocalMediaMetadata?): String {
    if (meta == null) return ""
    val parts = mutableListOf<String>()
    if (meta.sizeBytes > 0) parts.add(formatMediaSize(meta.sizeBytes))
    val w = meta.width
    val h = meta.height
    // Each part is added only when present and positive: an image with no duration gives "2.4 MB ·
    // 1920×1080", and metadata with nothing usable gives "".
    if (w != null && h != null && w > 0 && h > 0) parts.add(formatDimensions(w, h))
    meta.durationMs?.let { if (it > 0) parts.add(formatMediaDuration(it)) }
    return parts.joinToString(" · ")
}
