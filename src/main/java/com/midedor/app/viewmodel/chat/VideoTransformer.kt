/*
 * Produces a compressed H.264/AAC MP4 copy of a video under the app's files directory by running a
 * Media3 Transformer export and turning its listener callbacks into a suspending result. The
 * coroutine suspends while four paths race to finish it: completion, export error, a synchronous
 * exception from start, and the watchdog. Each path checks that the continuation is still active,
 * so only the first one resumes it. Every Transformer call, the progress poll and the watchdog are
 * posted to one HandlerThread looper, and that thread is quit in the finally block after the
 * coroutine resumes or throws.
 */
package com.midedor.app.viewmodel.chat

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 180_000 ms is three minutes; the timeout breadcrumb reports this constant as elapsed_ms, not a
 * measured time.
 */
private const val TRANSFORMER_WATCHDOG_MS = 180_000L

/**
 * Compresses [source] through Media3 Transformer with an explicit
 * H.264 + AAC encoder factory, scaled to [maxDimensionPx] height at
 * [bitrateMbps]. Returns the output file, or null on failure or
 * watchdog timeout.
 *
 * Runs on `Dispatchers.IO`; the Transformer itself runs on a
 * dedicated HandlerThread looper, which also drives the progress
 * poll and the watchdog.
 *
 * Watchdog: after [TRANSFORMER_WATCHDOG_MS] the export is cancelled,
 * the partial output deleted and null returned.
 *
 * Cancellation: if the caller cancels, the timers are stopped, the
 * Transformer is cancelled on its looper and the partial output file
 * is deleted.
 */
suspend fun compressVideoWithTransformer(
    context: Context,
    source: Uri,
    maxDimensionPx: Int,
    bitrateMbps: Int,
    onProgress: ((Float) -> Unit)?,
): File? = withContext(Dispatchers.IO) {
    val outDir = File(context.filesDir, "chat-compressed").apply { mkdirs() }
    // Each call writes to a new timestamped file, and the failure paths delete it.
    val outFile = File(outDir, "transformer_${System.currentTimeMillis()}.mp4")

    // Each call starts its own thread and owns its looper until the finally block quits it.
    val handlerThread = HandlerThread("media3-transformer").apply { start() }
    val looper = handlerThread.looper

    try {
        // The value this resumes with becomes the value of the try expression and so the
        // function's result.
        suspendCancellableCoroutine<File?> { cont ->
            val effects = Effects(
                emptyList(),
                listOf(Presentation.createForHeight(maxDimensionPx)),
            )

            // The bitrate is converted from megabits to bits per second, so an input of 4 becomes
            // 4_000_000.
            val encoderSettings = VideoEncoderSettings.Builder()
                .setBitrate(bitrateMbps * 1_000_000)
                .build()
            // With fallback enabled, the factory may pick settings the device encoder supports
            // instead of failing on the requested ones.
            val encoderFactory = DefaultEncoderFactory.Builder(context.applicationContext)
                .setRequestedVideoEncoderSettings(encoderSettings)
                .setEnableFallback(true)
                .build()

            // Progress poll + watchdog run on the Transformer's looper.
            val tHandler = Handler(looper)
            // One holder is reused by every poll; getProgress writes a percentage from 0 to 100
            // into it.
            val progressHolder = ProgressHolder()
            // These are lateinit because stopTimers and the listener refer to them before
            // assignment. Both are set before start is posted, so no looper callback can see them
            // uninitialized.
            lateinit var pollRunnable: Runnable
            lateinit var watchdogRunnable: Runnable

            fun stopTimers() {
                tHandler.removeCallbacks(pollRunnable)
                tHandler.removeCallbacks(watchdogRunnable)
            }

            val transformer = Transformer.Builder(context.applicationContext)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(encoderFactory)
                .setLooper(looper)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        stopTimers()
                        // The file length is read only after the export finishes, so the
                        // breadcrumb records the final output size.
                        MediaUploadBreadcrumbs.record(
                            "compress_done",
                            mapOf(
                                "bytes" to outFile.length(),
                                "video_bitrate" to exportResult.averageVideoBitrate,
                                "encoder" to (exportResult.videoEncoderName ?: "unknown"),
                            ),
                        )
                        // The guard keeps a late completion, after the watchdog or caller
                        // cancellation, from resuming a second time.
                        if (cont.isActive) cont.resume(outFile)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        stopTimers()
                        MediaUploadBreadcrumbs.error(
                            "compress_threw",
                            exportException,
                            mapOf("cause" to exportException.errorCode),
                        )
                        // The partial output is deleted before resuming with null, so a caller
                        // never receives a half-written file.
                        try {
                            outFile.delete()
                        } catch (_: Exception) {
                            // ignore
                        }
                        if (cont.isActive) cont.resume(null)
                    }
                })
                .build()

            val mediaItem = MediaItem.fromUri(source)
            val edited = EditedMediaItem.Builder(mediaItem)
                .setEffects(effects)
                .build()

            // The poll re-posts itself every 250 ms until stopTimers removes it or the
            // continuation stops being active. The early return ends the chain.
            pollRunnable = object : Runnable {
                override fun run() {
                    if (!cont.isActive) return
                    val state = transformer.getProgress(progressHolder)
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        // Percent is mapped to a fraction, so 50 becomes 0.5f.
                        onProgress?.invoke(progressHolder.progress / 100f)
                    }
                    tHandler.postDelayed(this, 250L)
                }
            }
            // This runs once. If the export already finished, the inactive continuation makes it
            // do nothing.
            watchdogRunnable = object : Runnable {
                override fun run() {
                    if (cont.isActive) {
                        MediaUploadBreadcrumbs.warn(
                            "compress_watchdog_timeout",
                            mapOf("elapsed_ms" to TRANSFORMER_WATCHDOG_MS),
                        )
                        stopTimers()
                        try {
                            transformer.cancel()
                        } catch (_: Exception) {
                            // ignore
                        }
                        try {
                            outFile.delete()
                        } catch (_: Exception) {
                            // ignore
                        }
                        cont.resume(null)
                    }
                }
            }

            // Transformer.start must run on its Looper.
            Handler(looper).post {
                try {
                    MediaUploadBreadcrumbs.record("compress_start")
                    // Errors thrown synchronously by start land in this catch; errors during the
                    // export arrive through onError instead.
                    transformer.start(edited, outFile.absolutePath)
                } catch (e: Exception) {
                    MediaUploadBreadcrumbs.error("compress_threw", e)
                    try {
                        outFile.delete()
                    } catch (_: Exception) {
                        // ignore
                    }
                    if (cont.isActive) cont.resume(null)
                }
            }
            // Both timers are posted after the start message on the same looper, so start runs
            // before the first poll.
            tHandler.postDelayed(pollRunnable, 250L)
            tHandler.postDelayed(watchdogRunnable, TRANSFORMER_WATCHDOG_MS)

            cont.invokeOnCancellation {
                stopTimers()
                // Cancel the in-flight Transformer on its own looper
                // and delete the partial output, so the encoder does
                // not keep running until the watchdog fires.
                Handler(looper).post {
                    try {
                        transformer.cancel()
                    } catch (_: Exception) {
                        // ignore
                    }
                    try {
                        outFile.delete()
                    } catch (_: Exception) {
                        // ignore
                    }
                }
                // This breadcrumb is recorded at once on the cancelling thread, before the posted
                // cancel and delete run.
                MediaUploadBreadcrumbs.record("compress_cancelled")
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it propagates to the caller instead of turning into a null
        // result.
        throw e
    } catch (e: Exception) {
        // Any other exception thrown while building the pipeline ends here, and the result is
        // null.
        MediaUploadBreadcrumbs.error("compress_threw", e)
        try {
            outFile.delete()
        } catch (_: Exception) {
            // ignore
        }
        null
    } finally {
        // quitSafely still runs messages that are already due, such as the posted cancel and
        // delete, but drops pending delayed ones like the poll and the watchdog.
        handlerThread.quitSafely()
    }
}
