/*
 * Runs each queued job payload against the server and turns the outcome into a JobResult: Success,
 * Retry for failures that may pass on a later run, or Permanent for failures a retry cannot fix.
 * execute dispatches by payload type, and each handler mostly catches its own errors. Media
 * uploads check the local file, upload it in one request or in parts, send a message that points
 * at the result, delete the file and reconcile the cached optimistic message. Crash reports bypass
 * the APIs and use a lazily built OkHttp client held in the companion, so every instance shares
 * it.
 */
package com.midedor.shared.jobs

import android.util.Log
import app.api.ChunkedUploadService
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.MediaSource
import com.midedor.shared.data.api.MimeResolver
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.repository.chat.ChatCacheRepository
import com.midedor.shared.db.Jobs
import com.midedor.shared.jobs.runner.JobExecutor
import com.midedor.shared.jobs.runner.JobResult
import com.midedor.shared.wire.dto.MediaMetadataDto
import com.midedor.shared.wire.dto.MediaUploadResponseDto
import io.ktor.client.plugins.ClientRequestException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Executor for the queued jobs: message sends, reactions, read markers,
 * crash reports, media uploads, push token registration and OTP polling.
 */
internal class AndroidJobExecutor(
    private val mediaApi: MediaApi,
    private val chatApi: ChatApi,
    private val profileApi: ProfileApi,
    // Optimistic cached messages are reconciled against the real row after a successful send.
    private val chatCache: ChatCacheRepository,
    // Absolute URL of the crash-report endpoint (POST, no auth).
    private val crashReportUrl: String,
    // Large voice, video and document files go up in parts through this service.
    private val chunkedUploads: ChunkedUploadService,
) : JobExecutor {

    /**
     * The when lists one branch per payload type and has no else. The outer catch turns anything a
     * handler lets escape into Retry.
     */
    override suspend fun execute(row: Jobs, payload: Job): JobResult {
        return try {
            when (payload) {
                is MessageSendJob -> executeMessageSend(payload)
                is ReactionJob -> executeReaction(payload)
                is ReadMarkerJob -> executeReadMarker(payload)
                is CrashReportJob -> executeCrashReport(payload)
                is MediaUploadJob -> executeMediaUpload(payload)
                is PushTokenRegistrationJob -> executePushTokenRegistration(payload)
                is OtpVerificationPollJob -> executeOtpVerificationPoll(payload)
            }
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the next catch
            // would swallow coroutine cancellation and report it as Retry.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "job ${row.type}#${row.id} threw: ${e.message}")
            // The message is cut to 200 characters, and a null message becomes "uncaught: null".
            JobResult.Retry("uncaught: ${e.message?.take(200)}")
        }
    }

    /**
     * The checks run in order: the file exists, the file is non-empty, and a video meets the
     * minimum size. Then comes the upload, then the send. Local-file problems are Permanent
     * because rerunning the job cannot bring the file back.
     */
    private suspend fun executeMediaUpload(job: MediaUploadJob): JobResult {
        // Re-resolve and validate the local file at execution time.
        val f = File(job.localFilePath)
        if (!f.exists()) {
            Log.w(TAG, "media_upload.local_file_missing path=${job.localFilePath}")
            return JobResult.Permanent("local file not found: ${job.localFilePath}")
        }
        val src = MediaSource(job.localFilePath)
        // This catches a file that exists but reports zero bytes. It logs under the same event
        // name as the missing-file case.
        if (src.sizeBytes <= 0L) {
            Log.w(TAG, "media_upload.local_file_missing path=${job.localFilePath}")
            return JobResult.Permanent("local file not found or empty: ${job.localFilePath}")
        }
        // Reject video files too small to be valid.
        if (job.mediaType == "video" && src.sizeBytes < MIN_UPLOAD_VIDEO_BYTES) {
            Log.w(TAG, "media_upload.video_too_small bytes=${src.sizeBytes} path=${job.localFilePath}")
            return JobResult.Permanent("video file too small to be valid: ${src.sizeBytes} bytes")
        }
        Log.w(TAG, "media_upload.job_start type=${job.mediaType} bytes=${src.sizeBytes} ch=${job.channelId}")

        // Upload via the platform-neutral MediaApi
        val name = src.name
        // Voice, video and documents of 2 MiB or more go up in parts when the server supports it
        // (min-supported-version's chunkedUpload), as ChunkedUploadService.uploadFile decides; images never do.
        val kind = when (job.mediaType) { "audio", "voice" -> "voice"; "image" -> null; "video" -> "video"; else -> "document" }
        // Because && short-circuits, the support check only happens for non-image files of at
        // least 2,097,152 bytes. A 3 MiB video goes up in parts when the server supports it. A 1
        // MiB video, or any image, goes through mediaApi. Documents use job.mimeType on both
        // paths.
        val uploaded: MediaUploadResponseDto = try {
            if (kind != null && src.sizeBytes >= CHUNKED_MIN_BYTES && chunkedUploads.fetchChunkedUploadSupport()) {
                val mime = when (kind) { "voice" -> MimeResolver.forVoice(name); "video" -> MimeResolver.forVideo(name); else -> job.mimeType }
                chunkedUploads.chunkedUploader.uploadChunked(src, name, mime, kind, null)
            } else when (job.mediaType) {
                "audio", "voice" -> mediaApi.uploadVoice(src, MimeResolver.forVoice(name))
                "image" -> mediaApi.uploadImage(src, MimeResolver.forImage(name))
                "video" -> mediaApi.uploadVideo(src, MimeResolver.forVideo(name))
                else -> mediaApi.uploadDocument(src, job.mimeType)
            }
        } catch (e: Exception) {
            // Every upload error is Retry and the local file is kept. Nothing from this attempt is
            // stored, so the next run re-uploads the whole file.
            Log.w(TAG, "media_upload.network_failed type=${job.mediaType} msg=${e.message?.take(120)}")
            return JobResult.Retry("upload failed: ${e.message?.take(200)}")
        }
        Log.w(TAG, "media_upload.upload_done url=${uploaded.url}")

        // This is separate from kind. Documents go out as "file" here, and images get a type even
        // though they are never chunked.
        val mediaWireType = when (job.mediaType) {
            "audio", "voice" -> "voice"; "image" -> "image"
            "video" -> "video"; else -> "file"
        }
        // Compose the metadata DTO from the job's media details.
        val metadata = MediaMetadataDto(
            durationMs = job.durationMs,
            waveform = job.waveform,
            width = job.width,
            height = job.height,
            fileSize = job.sizeBytes,
            fileName = job.fileName,
            mimeType = job.mimeType,
        )
        // A pending transcode supplies the media itself, so no URL is sent.
        val sendUrl = if (uploaded.transcodeId != null) null else uploaded.url
        // Send errors are split. A ClientRequestException (a 4xx response from Ktor) is Permanent,
        // and anything else is Retry.
        try {
            val sent = chatApi.sendMessageViaRest(
                channelId = job.channelId, content = job.caption, type = mediaWireType,
                mediaUrl = sendUrl, replyToId = job.replyToId, mediaMetadata = metadata,
                transcodeId = uploaded.transcodeId, videoFormat = job.videoFormat,
                clientNonce = job.clientNonce,
            )
            // The local file is deleted only after the message has been accepted. A failed delete
            // is ignored and does not change the result.
            try { f.delete() } catch (_: Exception) {}
            Log.w(TAG, "media_upload.send_done messageId=${sent.id}")
            // Reconcile the optimistic cached bubble against the real row.
            try {
                val msg = sent.toDomain()
                // Reconciliation errors are only logged. The job still returns Success because the
                // message has already been sent.
                chatCache.confirmOptimistic(msg, job.clientNonce)
                Log.w(TAG, "media_upload.reconciled messageId=${msg.id} nonce=${job.clientNonce}")
            } catch (e: Exception) {
                Log.w(TAG, "media_upload.reconcile_failed nonce=${job.clientNonce} err=${e.message?.take(120)}")
            }
            return JobResult.Success
        } catch (e: ClientRequestException) {
            // A rejected send will not be retried, so the local file is removed here too.
            try { f.delete() } catch (_: Exception) {}
            Log.w(TAG, "media_upload.send_rejected code=${e.response.status.value} msg=${e.message?.take(120)}")
            return JobResult.Permanent("send rejected: ${e.response.status.value} ${e.message?.take(200)}")
        } catch (e: Exception) {
            // The file is kept so a retry can upload it again and then resend.
            Log.w(TAG, "media_upload.send_failed msg=${e.message?.take(120)}")
            return JobResult.Retry("send after upload failed: ${e.message?.take(200)}")
        }
    }

    /**
     * Unlike media sends, every error here, including a 4xx rejection, is Retry.
     */
    private suspend fun executeMessageSend(job: MessageSendJob): JobResult =
        try {
            // The call result is not used, and nothing here reconciles the cache, unlike in the
            // media path.
            chatApi.sendMessageViaRest(
                channelId = job.channelId,
                content = job.content,
                type = "text",
                mediaUrl = null,
                replyToId = job.replyToId,
                mediaMetadata = null,
                videoFormat = null,
                clientNonce = job.clientNonce,
            )
            JobResult.Success
        } catch (e: Exception) {
            JobResult.Retry("message send failed: ${e.message?.take(200)}")
        }

    private suspend fun executeReaction(job: ReactionJob): JobResult =
        try {
            // When add is true the emoji is added, otherwise the same emoji is removed. The same
            // handler covers both directions.
            if (job.add) {
                chatApi.addReaction(job.channelId, job.messageId, job.emoji)
            } else {
                chatApi.removeReaction(job.channelId, job.messageId, job.emoji)
            }
            JobResult.Success
        } catch (e: Exception) {
            JobResult.Retry("reaction failed: ${e.message?.take(200)}")
        }

    private suspend fun executeReadMarker(job: ReadMarkerJob): JobResult =
        try {
            // Any failure is Retry, with no split between rejected and transient errors.
            chatApi.updateReadReceipt(job.channelId, job.lastMessageId)
            JobResult.Success
        } catch (e: Exception) {
            JobResult.Retry("read marker failed: ${e.message?.take(200)}")
        }

    // -- CrashReportJob -- raw HTTP call through a dedicated OkHttp client
    // with short timeouts.
    private suspend fun executeCrashReport(job: CrashReportJob): JobResult =
        try {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            // payloadJson is sent unchanged as the body, with no parsing or validation here.
            val body = job.payloadJson.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(crashReportUrl)
                .post(body)
                .header("Accept", "application/json")
                .build()
            // This is a synchronous OkHttp call, bounded by the client's 10 s connect and 15 s
            // write and read timeouts.
            val response = crashReportClient.newCall(request).execute()
            // use closes the response as soon as the status code is read. Only the code decides
            // the result.
            val code = response.use { it.code }
            when {
                // For example, 201 is Success, 404 is Permanent, 429 and 503 are Retry, and any
                // other code that reaches here, such as an unfollowed 3xx, is Retry.
                code in 200..299 -> JobResult.Success
                // 4xx other than 429 -- don't retry.
                code in 400..499 && code != 429 -> JobResult.Permanent("rejected: $code")
                // 5xx / 429 -- transient; backoff and retry.
                else -> JobResult.Retry("server error: $code")
            }
        } catch (e: Exception) {
            // Timeouts and connection errors from execute() end up here as Retry.
            JobResult.Retry("crash report error: ${e.message?.take(200)}")
        }

    // -- PushTokenRegistrationJob --
    private suspend fun executePushTokenRegistration(job: PushTokenRegistrationJob): JobResult =
        try {
            // The platform is always "android". Token, device id and device name come unchanged
            // from the job.
            profileApi.registerPushToken(
                token = job.token,
                platform = "android",
                deviceId = job.deviceId,
                deviceName = job.deviceName,
            )
            JobResult.Success
        } catch (e: Exception) {
            JobResult.Retry("push token failed: ${e.message?.take(200)}")
        }

    // -- OtpVerificationPollJob --
    // Polls the profile until verification_status becomes "verified";
    // returning Retry re-queues the job.
    private suspend fun executeOtpVerificationPoll(job: OtpVerificationPollJob): JobResult =
        try {
            val me = profileApi.getProfile()
            // This is an exact string match. Any other status, including null, gives Retry and the
            // job runs again.
            if (me.verificationStatus == "verified") {
                JobResult.Success
            } else {
                // Still pending -- retried later.
                JobResult.Retry("still pending: ${me.verificationStatus}")
            }
        } catch (e: Exception) {
            // Failures to fetch the profile are Retry just like a pending status, so the two cases
            // differ only in the reason text.
            JobResult.Retry("otp poll error: ${e.message?.take(200)}")
        }

    private companion object {
        /**
         * Every log line in this executor is written at warning level under this tag, including
         * the progress steps.
         */
        const val TAG = "AndroidJobExecutor"
        // Smallest video file accepted for upload.
        const val MIN_UPLOAD_VIDEO_BYTES = 1024L
        // Smallest file sent through the chunked upload.
        const val CHUNKED_MIN_BYTES = 2L * 1024 * 1024

        // Dedicated OkHttp client for CrashReportJob with short timeouts.
        val crashReportClient: OkHttpClient by lazy {
            // The client is built on the first crash report and then reused by all instances and
            // later reports.
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
        }
    }
}
