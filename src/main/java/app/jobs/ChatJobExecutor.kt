/*
 * Runs queued background jobs by routing each job object to a handler, which calls the chat,
 * profile or upload API, or a plain HTTP client for crash reports. Each handler turns its outcome
 * into a JobResult: success, retryable error or permanent error. runJob is the single entry point,
 * and the handlers keep no state between runs. Media jobs go through a fixed order: check the
 * local file, upload its bytes, send a message that points to the upload, delete the file, then
 * swap the optimistic placeholder in MessageCache using the client nonce. Every error text placed
 * in a result is cut to its first 200 characters.
 */
package app.jobs

import android.util.Log
import app.api.ChatApi
import app.api.ChunkedUploadService
import app.api.ProfileApi
import app.cache.MessageCache
import app.cache.queries.JobRow
import app.jobs2.JobResult
import app.jobs2.JobRunner
import app.ui.common.UiHelpers
import app.util.order.AppConstants
import app.wire.dto.MediaMetadataDto
import com.midedor.shared.data.api.dto.toDomain
import io.ktor.client.plugins.ClientRequestException
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import versioning.FileSource

// ── Executor ────────────────────────────────────────────────────────────────

/**
 * Единый [JobRunner] приложения. Одной диспатч-таблицей выполняет
 * persistent-задачи:
 *  - [MessageSendJob]  → отправка текста (через [ChatApi])
 *  - [ReactionJob]     → добавление / удаление реакции (через [ChatApi])
 *  - [ReadMarkerJob]   → read-маркер (через [ChatApi])
 *  - [MediaUploadJob]  → upload файла + отправка сообщения с медиа
 *  - [CrashReportJob]  → POST /api/v1/crash-reports (raw OkHttp)
 *  - [PushTokenRegistrationJob] → регистрация push-токена (через [ProfileApi])
 *  - [OtpVerificationPollJob]   → проверка статуса верификации (через [ProfileApi])
 *
 * Uncaught exception из любой ветки ([uploadMedia]/[sendText]/…) ловится
 * в [runJob] → [JobResult.RetryableError].
 */
class ChatJobExecutor(
    private val mediaApi: ChunkedUploadService,
    private val chatApi: ChatApi,
    private val profileApi: ProfileApi,
    private val chatCache: MessageCache,
) : JobRunner {

    /**
     * The when has no else branch, so as an expression it compiles only while it covers every
     * subtype of Job2; a new job type needs its own branch here. The value of the try is the
     * result of the chosen branch.
     */
    override suspend fun runJob(row: JobRow, job: Job2): JobResult = try {
        when (job) {
            is MediaUploadJob -> uploadMedia(job)
            is MessageSendJob -> sendText(job)
            is ReactionJob -> sendReaction(job)
            is ReadMarkerJob -> sendReadMarker(job)
            is CrashReportJob -> sendCrashReport(job)
            is PushTokenRegistrationJob -> registerPushToken(job)
            is OtpVerificationPollJob -> pollOtp()
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stops instead of being recorded as a
        // retryable failure by the catch below.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "job ${row.type}#${row.id} threw: ${e.message}")
        // The message is cut to 200 characters; an exception with a null message gives the text
        // "uncaught: null".
        JobResult.RetryableError("uncaught: ${e.message?.take(200)}")
    }

    // --- Media ---
    private suspend fun uploadMedia(job: MediaUploadJob): JobResult {
        // Pre-flight: если файла [job.localFilePath] нет или он пустой,
        // отправлять нечего.
        val localFile = File(job.localFilePath)
        // A missing file can never be uploaded, so this is a permanent error rather than a retry.
        if (!localFile.exists()) {
            android.util.Log.w(TAG, "media_upload.local_file_missing path=${job.localFilePath}")
            return JobResult.PermanentError("local file not found: ${job.localFilePath}")
        }
        val file = FileSource(job.localFilePath)
        // A zero-length file is treated like a missing one and fails permanently as well.
        if (file.size() <= 0L) {
            android.util.Log.w(TAG, "media_upload.local_file_missing path=${job.localFilePath}")
            return JobResult.PermanentError("local file not found or empty: ${job.localFilePath}")
        }
        // Видео меньше 1 КБ считаем невалидным и отсекаем до upload'а.
        if (job.mediaType == "video" && file.size() < 1024L) {
            android.util.Log.w(TAG, "media_upload.video_too_small bytes=${file.size()} " +
                "path=${job.localFilePath}")
            return JobResult.PermanentError(
                "video file too small to be valid: ${file.size()} bytes"
            )
        }
        android.util.Log.w(TAG, "media_upload.job_start type=${job.mediaType} " +
            "bytes=${file.size()} ch=${job.channelId}")

        // Phase 1: upload raw bytes to /media/upload/...
        val mediaType = job.mediaType
        // Any exception from the upload, of any type, yields a retryable error; since this method
        // saves nothing between runs, a retry starts again with the pre-flight checks and a fresh
        // upload.
        val uploadResp = try {
            when (mediaType) {
                "audio", "voice" -> mediaApi.uploadFile(
                    file = file,
                    endpoint = "/api/v1/media/upload/voice",
                    mimeType = UiHelpers.getAudioMimeType(file.file.name),
                    workloadErrorCode = "voice",
                )
                "image" -> mediaApi.uploadFile(
                    file = file,
                    endpoint = "/api/v1/media/upload",
                    mimeType = UiHelpers.getImageMimeType(file.file.name),
                )
                "video" -> {
                    // The extension is taken after the last dot and lower-cased: "clip.MOV" gives
                    // "mov" and so video/quicktime, while a name with no dot gives "" and falls
                    // back to video/mp4.
                    val ext = file.file.name.substringAfterLast('.', "").lowercase()
                    val mime = when (ext) { "webm" -> "video/webm"; "mov" -> "video/quicktime"; else -> "video/mp4" }
                    mediaApi.uploadFile(
                        file = file,
                        endpoint = "/api/v1/media/upload/video",
                        mimeType = mime,
                        workloadErrorCode = "video",
                    )
                }
                else -> mediaApi.uploadFile(
                    file = file,
                    endpoint = "/api/v1/media/upload/document",
                    mimeType = job.mimeType,
                    workloadErrorCode = "document",
                )
            }
        } catch (e: Exception) {
            // The log keeps 120 characters of the message, while the result keeps 200.
            android.util.Log.w(TAG, "media_upload.network_failed type=${mediaType} msg=${e.message?.take(120)}")
            return JobResult.RetryableError("upload failed: ${e.message?.take(200)}")
        }
        android.util.Log.w(TAG, "media_upload.upload_done url=${uploadResp.url}")

        // Phase 2: send a chat message referencing the uploaded media via
        // ChatApi.sendMessage.
        val meta = MediaMetadataDto(
            // Fields the job doesn't carry are null.
            durationMs = job.durationMs,
            artist = null,
            album = null,
            width = job.width,
            height = job.height,
            sizeBytes = job.sizeBytes,
            codec = null,
            bitrate = null,
            fileName = job.fileName,
            mimeType = job.mimeType,
            geoPoint = null,
            thumbnailUrl = null,
        )
        // The message type merges upload kinds: "audio" and "voice" both send "voice". Any
        // unlisted media type, which went to the document endpoint above, sends "file".
        val type = when (mediaType) {
            "audio", "voice" -> "voice"
            "image" -> "image"
            "video" -> "video"
            else -> "file"
        }
        // Пока видео транскодируется (transcodeId != null), mediaUrl не
        // отправляем — вместо него передаётся transcodeId.
        val sendUrl = if (uploadResp.transcodeId != null) null else uploadResp.url
        // For a transcoded upload with transcodeId "t1", this call carries mediaUrl = null and
        // transcodeId = "t1". For a plain upload it carries the upload URL and a null transcodeId.
        val sendResp = try {
            chatApi.sendMessage(
                channelId = job.channelId,
                content = job.caption,
                type = type,
                mediaUrl = sendUrl,
                replyToId = job.replyToId,
                mediaMeta = meta,
                videoFormat = job.videoFormat,
                clientNonce = job.clientNonce,
                transcodeId = uploadResp.transcodeId,
            )
        } catch (e: ClientRequestException) {
            // 4xx — сервер отверг отправку → PermanentError. Локальный файл
            // больше не нужен — удаляем.
            try { localFile.delete() } catch (ignored: Exception) { }
            // The status code is read from the 4xx response carried by the exception.
            android.util.Log.w(TAG, "media_upload.send_rejected code=${e.response.status.value} msg=${e.message?.take(120)}")
            return JobResult.PermanentError("send rejected: ${e.response.status.value} ${e.message?.take(200)}")
        } catch (e: Exception) {
            // Сеть / 5xx после upload'а — RETRY, локальный файл оставляем.
            android.util.Log.w(TAG, "media_upload.send_failed msg=${e.message?.take(120)}")
            return JobResult.RetryableError("send after upload failed: ${e.message?.take(200)}")
        }

        // Upload + send succeeded — clean up the local file.
        try { localFile.delete() } catch (ignored: Exception) { }
        // From here the message exists on the server, so later failures no longer change the
        // result.
        android.util.Log.w(TAG, "media_upload.send_done messageId=${sendResp.id}")

        // Сразу заменяем nonce-плейсхолдер в кэше подтверждённым сообщением.
        try {
            val domMsg = sendResp.toDomain()
            // The nonce links the placeholder shown before sending to the confirmed message, and
            // reconcileOptimisticMessage swaps one for the other.
            chatCache.reconcileOptimisticMessage(job.clientNonce, domMsg)
            android.util.Log.w(TAG, "media_upload.reconciled messageId=${domMsg.id} nonce=${job.clientNonce}")
        } catch (e: Exception) {
            // A failed conversion or cache update is only logged; the job still returns Success
            // because the upload and the send have already completed.
            android.util.Log.w(TAG, "media_upload.reconcile_failed nonce=${job.clientNonce} err=${e.message?.take(120)}")
        }

        return JobResult.Success
    }

    // --- Chat messages ---
    private suspend fun sendText(job: MessageSendJob): JobResult {
        // Unlike uploadMedia, every failure here, including a 4xx from the server, goes through
        // toJobResult and becomes a retryable error.
        return try {
            chatApi.sendMessage(
                channelId = job.channelId,
                content = job.content,
                type = "text",
                replyToId = job.replyToId,
                clientNonce = job.clientNonce,
            )
            JobResult.Success
        } catch (e: Exception) {
            e.toJobResult("message send")
        }
    }

    // --- OTP ---
    private suspend fun pollOtp(): JobResult {
        return try {
            val user = profileApi.getProfile()
            // Only the exact status "verified" ends the job. Any other value, such as "pending",
            // returns a retryable error, so the job keeps polling until verification completes.
            if (user.verificationStatus == "verified") JobResult.Success
            else JobResult.RetryableError("still pending: ${user.verificationStatus}")
        } catch (e: Exception) {
            e.toJobResult("otp poll")
        }
    }

    // --- Push ---
    private suspend fun registerPushToken(job: PushTokenRegistrationJob): JobResult {
        // When push is not allowed, the job reports Success without contacting the server, so
        // nothing is registered and no retry is requested.
        if (!profileApi.pushSettings.isPushAllowed()) return JobResult.Success
        return try {
            profileApi.registerPushToken(job.token, job.deviceId, job.deviceName)
            JobResult.Success
        } catch (e: Exception) {
            e.toJobResult("push token")
        }
    }

    // --- Reactions ---
    // Добавление / удаление через тот же [ChatApi].
    private suspend fun sendReaction(job: ReactionJob): JobResult {
        return try {
            // The add flag picks one of two calls that take the same channel, message and emoji,
            // so one job type covers both adding and removing.
            if (job.add) {
                chatApi.addReaction(job.channelId, job.messageId, job.emoji)
            } else {
                chatApi.removeReaction(job.channelId, job.messageId, job.emoji)
            }
            JobResult.Success
        } catch (e: Exception) {
            e.toJobResult("reaction")
        }
    }

    // --- Read markers ---
    // Read-маркер через тот же [ChatApi].
    private suspend fun sendReadMarker(job: ReadMarkerJob): JobResult {
        return try {
            // lastMessageId is passed on as given; this method does not compare it with earlier
            // markers.
            chatApi.markAsRead(job.channelId, job.lastMessageId)
            JobResult.Success
        } catch (e: Exception) {
            e.toJobResult("read marker")
        }
    }

    // --- Crash report ---
    /**
     * Конкретный ответ POST /api/v1/crash-reports:
     *  - 200..299  → Success
     *  - 400..499  → PermanentError (кроме 429 — ретраим)
     *  - 429, прочее → RetryableError
     *  - любая ошибка запроса → RetryableError
     */
    private fun sendCrashReport(job: CrashReportJob): JobResult {
        // This method is not suspending, and execute() blocks the calling thread until a response
        // or a failure arrives.
        return try {
            val body = job.payloadJson
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url(AppConstants.resolveUrl("https://backend.example/api/v1/crash-reports"))
                .post(body)
                .header("Accept", "application/json")
                .build()
            // use closes the response once its code has been read; the body is never read.
            httpClient.value.newCall(req).execute().use { resp ->
                when (val code = resp.code) {
                    in 200..299 -> JobResult.Success
                    // 429 is checked before the 400..499 range because when takes the first match;
                    // otherwise it would become a permanent error. So 404 fails permanently, while
                    // 429 and 503 are retried.
                    429 -> JobResult.RetryableError("server error: $code")
                    in 400..499 -> JobResult.PermanentError("rejected: $code")
                    else -> JobResult.RetryableError("server error: $code")
                }
            }
        } catch (e: Exception) {
            // Connection failures, timeouts and an invalid URL all end here as retryable errors.
            JobResult.RetryableError("crash report error: ${e.message?.take(200)}")
        }
    }

    /**
     * The companion is shared by all executor instances, so the crash-report client is built at
     * most once per process, on first use.
     */
    companion object {
        private const val TAG = "AndroidJobExecutor"

        /** Отдельный OkHttp-клиент для crash-отчётов, создаётся лениво. */
        private val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }
    }
}

/**
 * Конвертирует Exception в [JobResult.RetryableError] с именем задачи
 * [workloadName] и началом сообщения ошибки.
 */
private fun Exception.toJobResult(workloadName: String): JobResult = when {
    else -> JobResult.RetryableError("$workloadName failed: ${message?.take(200)}")
}
