/*
 * Records voice messages and circle videos, and copies picked files and images from content URIs
 * into the cache. It checks videos and may compress them, then hands each finished local file to
 * the ChatStore as a MediaUploadReady action. Callers need to call init with a Context before
 * recording; without it the recorders stay null and recording calls report an error. UI state
 * lives in plain vars that change only inside the handler, and each change is announced through
 * onRecordingStateChanged. Voice and video share one timer job and one duration counter, while
 * amplitudes is fed by a 100 ms poller during voice recording only.
 */
package com.midedor.app.viewmodel.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.camera.core.Preview
import androidx.lifecycle.LifecycleOwner
import com.midedor.app.feature.version.MinVersionCheck
import com.midedor.app.media.AudioRecorder
import com.midedor.app.media.MediaUploader
import com.midedor.app.media.VideoCircleRecorder
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogCounters
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.ui.chat.util.buildMetadataSummary
import com.midedor.app.ui.chat.util.extractMediaMetadata
import com.midedor.app.ui.chat.util.looksLikeCorruptVideo
import com.midedor.app.viewmodel.MAX_DOCUMENT_BYTES
import com.midedor.app.viewmodel.MAX_VIDEO_DURATION_MS
import com.midedor.app.viewmodel.MIN_VIDEO_BYTES
import com.midedor.app.viewmodel.MediaRouteType
import com.midedor.app.viewmodel.VideoSizeValidation
import com.midedor.app.viewmodel.resolveMediaType
import com.midedor.app.viewmodel.validateVideoSize
import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatStore
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.VideoFormat
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

private val VIDEO_NOT_DOWNLOADED_ERROR =
    "Видео ещё не скачано из облака или повреждено. " +
        "Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова."

/**
 * Manages media recording (voice, video) and media file uploads.
 * Uploads are handed to the MVI Store via [ChatAction.MediaUploadReady].
 */
class ChatMediaHandler(
    internal val store: ChatStore,
    private val mediaApi: MediaApi,
    private val scope: CoroutineScope,
) {
    /**
     * Set in init and never reset to null in this class; init returns early once audioRecorder is
     * set, so this field guards the whole group.
     */
    private var audioRecorder: AudioRecorder? = null
    private var videoRecorder: VideoCircleRecorder? = null
    private var mediaUploader: MediaUploader? = null
    /**
     * Holds the application context from init; startVoiceRecording uses it to retry init, and
     * circle-video compression needs it.
     */
    private var context: Context? = null

    // ── Expose for UI ──────────────────────────────────────────
    var isRecording: Boolean = false
        private set
    /**
     * Whole seconds counted by startRecordingTimer for whichever recording is active; the stop
     * methods multiply it by 1000 to get the durationMs they send.
     */
    var recordingDurationSeconds: Long = 0L
        private set
    var isRecordingVideo: Boolean = false
        private set
    /**
     * Set when a send starts; every path clears it just before dispatching or on rejection, so it
     * covers copying, probing and compression but not the upload the store performs.
     */
    var isUploading: Boolean = false
        private set
    /**
     * Written by the compression progress callbacks in both video paths; sendFileFromUri resets it
     * to 0 at the start, while the circle path and sendImageFromUri do not.
     */
    var uploadProgress: Float = 0f
        private set
    /**
     * Phase text set only by the video path of sendFileFromUri, and cleared on every exit from
     * that path.
     */
    var uploadStatus: String? = null
        private set

    /**
     * Holds at most the last 50 amplitude samples and is replaced as a whole on each poll. It is
     * reset to empty on start and on cancel, but left as is by stopAndSendVoiceRecording, which
     * reads it to build the waveform.
     */
    private val _amplitudes = MutableStateFlow<List<Int>>(emptyList())
    val amplitudes: StateFlow<List<Int>> = _amplitudes.asStateFlow()

    /**
     * Each start helper cancels and replaces its job, so at most one timer and one poller run at a
     * time.
     */
    private var timerJob: Job? = null
    private var amplitudeJob: Job? = null

    /**
     * A null callback drops the event silently; errors, state changes and metadata are not queued
     * for later.
     */
    var onError: ((String) -> Unit)? = null
    var onRecordingStateChanged: (() -> Unit)? = null
    var onUploadProgress: ((fileName: String, progress: Float, status: String) -> Unit)? = null
    /**
     * Receives the cached file path and a metadata summary for images and picked videos; an empty
     * summary is not reported.
     */
    var onMediaMetadata: ((path: String, summary: String) -> Unit)? = null

    // ── Initialization ─────────────────────────────────────────

    fun init(ctx: Context) {
        // Returns early on repeat calls, so the recorders are created once. Only the application
        // context is kept, so the handler holds no Activity reference.
        if (audioRecorder != null) return
        context = ctx.applicationContext
        audioRecorder = AudioRecorder(ctx.applicationContext)
        videoRecorder = VideoCircleRecorder(ctx.applicationContext)
        mediaUploader = MediaUploader(mediaApi)
    }

    // ── Voice Recording ────────────────────────────────────────

    fun startVoiceRecording() {
        // Retries init when a context was stored but the recorder is still missing; without an
        // earlier init the context is null and the microphone error below is reported.
        if (audioRecorder == null) context?.let { init(it) }
        val recorder = audioRecorder ?: run {
            onError?.invoke("Микрофон не готов.")
            return
        }
        try {
            // The recorder starts before any state changes, so a throw leaves isRecording false
            // and no timer or poller running.
            recorder.startRecording()
            _amplitudes.value = emptyList()
            isRecording = true
            recordingDurationSeconds = 0
            onRecordingStateChanged?.invoke()
            startRecordingTimer()
            startAmplitudePolling()
        } catch (_: SecurityException) {
            // A refused microphone permission surfaces as SecurityException and gets its own
            // message; any other failure is reported with its exception text.
            onError?.invoke("Нет доступа к микрофону.")
        } catch (e: Exception) {
            onError?.invoke("Failed to start recording: ${e.message}")
        }
    }

    fun stopAndSendVoiceRecording(caption: String? = null) {
        // Both jobs are cancelled first, so the duration and the amplitude window stop changing
        // while they are read below.
        amplitudeJob?.cancel()
        timerJob?.cancel()
        val recorder = audioRecorder ?: return
        val file = recorder.stopRecording()
        // The duration has whole-second resolution: a stop after 7.8 s has seen 7 ticks, so 7000
        // ms is sent.
        val duration = recordingDurationSeconds * 1000
        // Scales each sample by 32767, so 16384 becomes about 0.5.
        val waveform = _amplitudes.value.map { it / Short.MAX_VALUE.toFloat() }
        // The reply target is read from store state at stop time, not when recording began.
        val replyToId = store.state.value.replyingTo?.id
        // Recording mode ends before the file is checked, so the UI leaves it even when the file
        // is missing.
        isRecording = false
        onRecordingStateChanged?.invoke()

        if (file != null && file.exists()) {
            val mimeType = mimeFromAudioFile(file)
            // Whitespace-only captions become null; a caption of two spaces gives null, and one
            // with spaces around hi gives hi.
            val cleanCaption = caption?.trim()?.takeIf { it.isNotEmpty() }
            MediaUploadBreadcrumbs.record(
                "media.voice_upload_start",
                mapOf("bytes" to file.length(), "duration_ms" to duration),
            )
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(DebugLog.Category.MEDIA, "upload begin voice mime=$mimeType bytes=${file.length()} durationMs=$duration")
                DebugLogCounters.noteMediaUpload(true)
            }
            // Only the local path goes to the store, which takes over the upload; this method
            // neither uploads nor deletes the file.
            store.dispatch(ChatAction.MediaUploadReady(
                localFilePath = file.absolutePath, mimeType = mimeType,
                mediaType = MessageType.VOICE, caption = cleanCaption,
                durationMs = duration, replyToId = replyToId,
                waveform = waveform,
            ))
            MediaUploadBreadcrumbs.record("media.voice_upload_done")
        } else {
            onError?.invoke("Recording file not found")
        }
    }

    fun cancelVoiceRecording() {
        amplitudeJob?.cancel()
        timerJob?.cancel()
        audioRecorder?.cancelRecording()
        _amplitudes.value = emptyList()
        isRecording = false
        recordingDurationSeconds = 0
        onRecordingStateChanged?.invoke()
    }

    // ── Video Recording ────────────────────────────────────────

    fun bindVideoCamera(lifecycleOwner: LifecycleOwner) {
        // Binding runs in a coroutine on scope; failures reach onError instead of the caller, and
        // a missing recorder makes the call do nothing.
        scope.launch {
            try {
                videoRecorder?.bindCamera(lifecycleOwner)
            } catch (e: Exception) {
                onError?.invoke("Camera init failed: ${e.message}")
            }
        }
    }

    fun bindAndStartVideoRecording(lifecycleOwner: LifecycleOwner) {
        // The recorder is checked before launching, so a missing camera is reported at once. Bind
        // and start then run in order, and start runs only if bind did not throw.
        val recorder = videoRecorder ?: run { onError?.invoke("Камера не готова."); return }
        scope.launch {
            try {
                recorder.bindCamera(lifecycleOwner)
                startVideoRecording()
            } catch (e: Exception) {
                onError?.invoke("Camera init failed: ${e.message}")
            }
        }
    }

    fun setVideoSurfaceProvider(surfaceProvider: Preview.SurfaceProvider) {
        videoRecorder?.setSurfaceProvider(surfaceProvider)
    }

    fun switchVideoCamera() {
        videoRecorder?.switchCamera()
    }

    fun startVideoRecording() {
        val recorder = videoRecorder ?: run { onError?.invoke("Камера не готова."); return }
        try {
            // As with voice, the recorder starts before state changes. No amplitude poller runs
            // for video, so amplitudes is left unchanged.
            recorder.startRecording()
            isRecordingVideo = true
            recordingDurationSeconds = 0
            onRecordingStateChanged?.invoke()
            startRecordingTimer()
        } catch (e: Exception) {
            onError?.invoke("Failed to start video recording: ${e.message}")
        }
    }

    fun stopAndSendVideoRecording() {
        // Only the timer is cancelled, since video has no poller; the duration read next is final,
        // so 12 ticks give 12000 ms.
        timerJob?.cancel()
        val recorder = videoRecorder ?: return
        val durationMs = recordingDurationSeconds * 1000
        val videoFile = recorder.stopRecording()
        val replyToId = store.state.value.replyingTo?.id
        isRecordingVideo = false
        onRecordingStateChanged?.invoke()

        // Recording state is already reset above, so a null file leaves only the error to report.
        if (videoFile == null) {
            onError?.invoke("Video file not found")
            return
        }

        // Compress the circle video when the server enables it, then hand it to the Store.
        scope.launch {
            // Starts as the raw recording and changes only when compression yields a different
            // file.
            var finalFile = videoFile
            try {
                // Settings come from the MinVersionCheck registered in Koin; any failure to
                // resolve them yields null, which means no compression.
                val videoEncoding = runCatching {
                    KoinJavaComponent.getKoin()
                        .get<MinVersionCheck>()
                        .androidVideoEncoding.value
                }.getOrNull()
                val callerContext = context
                // Compression needs all three: settings present, the server flag on, and a context
                // stored by init.
                if (videoEncoding != null && videoEncoding.clientCompressEnabled && callerContext != null) {
                    MediaUploadBreadcrumbs.record(
                        "compress_start",
                        mapOf("source_bytes" to videoFile.length(), "format" to "circle"),
                    )
                    // Settings are clamped before use: a max dimension of 2000 becomes 1080 and
                    // 100 becomes 240, and a bitrate of 0 becomes 1 while 20 becomes 16.
                    val compressed = compressVideoWithTransformer(
                        callerContext,
                        Uri.fromFile(videoFile),
                        videoEncoding.maxDimensionPx.coerceIn(240, 1080),
                        videoEncoding.bitrateMbps.coerceIn(1, 16),
                    ) { progress ->
                        uploadProgress = progress
                        // Compression progress is stored in uploadProgress and announced through
                        // the general state callback.
                        onRecordingStateChanged?.invoke()
                    }
                    // A null result, or the raw file itself, keeps the raw recording as the file
                    // to send.
                    if (compressed != null && compressed != videoFile) finalFile = compressed
                } else {
                    MediaUploadBreadcrumbs.record(
                        "compress_skipped_raw_upload",
                        mapOf("source_bytes" to videoFile.length(), "format" to "circle"),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops; any other compressor error is
                // logged and the raw recording is sent instead.
                throw e
            } catch (e: Exception) {
                MediaUploadBreadcrumbs.error("compress_threw", e)
                finalFile = videoFile
            }

            // A corrupt compressed output falls back to the raw recording.
            if (finalFile != videoFile && looksLikeCorruptVideo(finalFile)) {
                MediaUploadBreadcrumbs.warn(
                    "compress_output_corrupt",
                    mapOf(
                        "compressed_bytes" to finalFile.length(),
                        "raw_bytes" to videoFile.length(),
                        "format" to "circle",
                    ),
                )
                // The corrupt output is deleted before the fallback, so only the raw file remains.
                finalFile.delete()
                finalFile = videoFile
            }

            // Width and height are read from the file actually sent, so a compressed file reports
            // its scaled size.
            val videoMeta = extractMediaMetadata(finalFile, "video/mp4")
            // Recorded videos always go out with a null caption and the CIRCLE format, and the
            // duration is the timer value rather than the file's metadata.
            store.dispatch(ChatAction.MediaUploadReady(
                localFilePath = finalFile.absolutePath, mimeType = "video/mp4",
                mediaType = MessageType.VIDEO, caption = null,
                videoFormat = VideoFormat.CIRCLE,
                durationMs = durationMs, replyToId = replyToId,
                fileSize = finalFile.length(),
                width = videoMeta.width, height = videoMeta.height,
            ))
            // The raw recording is deleted only after dispatch, and only when a separate
            // compressed file was sent in its place.
            if (finalFile != videoFile) videoFile.delete()
        }
    }

    fun cancelVideoRecording() {
        // Resets the timer and duration the same way as the voice cancel does, but leaves
        // amplitudes untouched.
        timerJob?.cancel()
        videoRecorder?.cancelRecording()
        isRecordingVideo = false
        recordingDurationSeconds = 0
        onRecordingStateChanged?.invoke()
    }

    fun unbindVideoCamera() {
        videoRecorder?.unbindCamera()
    }

    // ── Media File Upload ──────────────────────────────────────

    fun sendFileFromUri(ctx: Context, uri: Uri, replyToId: String?, caption: String?, videoFormatHint: String? = null) {
        // Copies the picked content into the cache, infers a MIME type, and routes by
        // resolveMediaType. Documents and images are dispatched at once and unsupported types are
        // rejected; only videos fall through the when to the compression and size checks below.
        // Each rejection deletes the cached copy and clears isUploading before reporting the
        // error.
        scope.launch {
            isUploading = true
            uploadProgress = 0f
            onRecordingStateChanged?.invoke()
            try {
                var filename = "file"
                ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // The display name falls back to file when the provider returns no row, no
                    // DISPLAY_NAME column or a null value.
                    if (idx >= 0 && cursor.moveToFirst()) filename = cursor.getString(idx) ?: "file"
                }
                // Only the part after the last slash is used, so the copy sits directly in
                // cacheDir; clip.mov becomes chat_file_ plus the current millis, an underscore and
                // clip.mov.
                val localName = filename.substringAfterLast('/')
                val tempFile = File(ctx.cacheDir, "chat_file_${System.currentTimeMillis()}_$localName")
                var copiedBytes = 0L
                // copiedBytes stays 0 when the provider returns no stream or the stream is empty,
                // and both cases are rejected just below.
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        copiedBytes = input.copyTo(output, 16384)
                    }
                }
                if (copiedBytes <= 0L) {
                    try { tempFile.delete() } catch (_: Exception) {}
                    isUploading = false
                    onRecordingStateChanged?.invoke()
                    onError?.invoke("Не удалось прочитать файл")
                    return@launch
                }

                var mimeType = ctx.contentResolver.getType(uri)
                // Map common video extensions when ContentResolver reports no type
                // or a generic octet-stream.
                if (mimeType.isNullOrBlank() || mimeType == "application/octet-stream") {
                    // The extension comes from the display name, so Clip.MOV gives mov. A name
                    // without a dot gives an empty extension and skips the MimeTypeMap lookup.
                    val ext = filename.substringAfterLast('.', "").lowercase()
                    val fromExt = if (ext.isNotEmpty())
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null
                    // The platform map wins. The fixed table covers video extensions the map does
                    // not know, and anything else keeps the original type or falls back to
                    // application/octet-stream.
                    mimeType = when {
                        !fromExt.isNullOrBlank() -> fromExt
                        ext == "mp4" || ext == "m4v" -> "video/mp4"
                        ext == "mov" -> "video/quicktime"
                        ext == "webm" -> "video/webm"
                        ext == "avi" -> "video/x-msvideo"
                        ext == "3gp" -> "video/3gpp"
                        ext == "mkv" -> "video/x-matroska"
                        else -> mimeType ?: "application/octet-stream"
                    }
                }
                // The routing result picks one branch below, and only the VIDEO branch continues
                // past the when.
                val routeType = resolveMediaType(mimeType)

                when (routeType) {
                    MediaRouteType.VIDEO -> {
                        // Validate source video before compressing it.
                        val srcMeta = extractMediaMetadata(tempFile, mimeType)
                        // Rejects files under MIN_VIDEO_BYTES or with a duration of exactly 0. A
                        // null duration counts as 1 here, so unreadable metadata alone does not
                        // reject.
                        if (tempFile.length() < MIN_VIDEO_BYTES || ((srcMeta.durationMs ?: 1L) == 0L)) {
                            isUploading = false
                            uploadStatus = null
                            onRecordingStateChanged?.invoke()
                            MediaUploadBreadcrumbs.record(
                                "rejected_video_invalid",
                                mapOf(
                                    "bytes" to tempFile.length(),
                                    "duration_ms" to srcMeta.durationMs,
                                    "uri" to uri.toString().take(100),
                                ),
                            )
                            try { tempFile.delete() } catch (_: Exception) {}
                            onError?.invoke(
                                "Видео ещё не скачано из облака или повреждено. " +
                                        "Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.",
                            )
                            return@launch
                        }
                        // Hard 2 h cap on source video duration.
                        val srcDuration = srcMeta.durationMs ?: 0L
                        // An unknown duration counts as 0 here, so only a known duration over
                        // MAX_VIDEO_DURATION_MS is rejected.
                        if (srcDuration > MAX_VIDEO_DURATION_MS) {
                            isUploading = false
                            uploadStatus = null
                            onRecordingStateChanged?.invoke()
                            onError?.invoke(
                                "Видео длиннее 2 часов не поддерживается. " +
                                    "Пожалуйста, обрежьте видео или выберите более короткое.",
                            )
                            try { tempFile.delete() } catch (_: Exception) {}
                            return@launch
                        }
                        // Status shown while the compression below runs; the video case then
                        // leaves the when without returning.
                        uploadStatus = "Сжатие видео..."
                        onRecordingStateChanged?.invoke()
                        MediaUploadBreadcrumbs.record(
                            "video_pipeline_start",
                            mapOf(
                                "source_bytes" to tempFile.length(),
                                "source_mime" to mimeType,
                                "duration_ms" to srcDuration,
                            ),
                        )
                    }
                    MediaRouteType.DOCUMENT -> {
                        // Documents are checked for size only. The limit in the error text is
                        // written separately from MAX_DOCUMENT_BYTES, so both need changing
                        // together.
                        if (tempFile.length() > MAX_DOCUMENT_BYTES) {
                            isUploading = false
                            onRecordingStateChanged?.invoke()
                            onError?.invoke("Файл слишком большой (максимум 20 МБ)")
                            try { tempFile.delete() } catch (_: Exception) {}
                            return@launch
                        }
                        isUploading = false
                        onRecordingStateChanged?.invoke()
                        // Dispatched as FILE with the display name and the cached copy's size; the
                        // cached file is handed over, not deleted.
                        store.dispatch(ChatAction.MediaUploadReady(
                            localFilePath = tempFile.absolutePath, mimeType = mimeType,
                            mediaType = MessageType.FILE, caption = caption,
                            replyToId = replyToId,
                            fileName = filename,
                            fileSize = tempFile.length(),
                        ))
                        return@launch
                    }
                    MediaRouteType.UNSUPPORTED -> {
                        isUploading = false
                        onRecordingStateChanged?.invoke()
                        onError?.invoke("Неподдерживаемый тип файла")
                        try { tempFile.delete() } catch (_: Exception) {}
                        return@launch
                    }
                    MediaRouteType.IMAGE -> {
                        // Images picked through this path dispatch the same IMAGE action as
                        // sendImageFromUri, with the size taken from metadata.
                        isUploading = false
                        onRecordingStateChanged?.invoke()
                        val imageMeta = extractMediaMetadata(tempFile, mimeType)
                        val imageSummary = buildMetadataSummary(imageMeta)
                        if (imageSummary.isNotEmpty()) onMediaMetadata?.invoke(tempFile.absolutePath, imageSummary)
                        MediaUploadBreadcrumbs.record(
                            "media.image_upload_start",
                            mapOf("bytes" to tempFile.length(), "mime" to mimeType),
                        )
                        if (DebugLogSettings.isEnabledFast()) {
                            DebugLog.record(DebugLog.Category.MEDIA, "upload begin image mime=$mimeType bytes=${tempFile.length()} ${if ((imageMeta.width ?: 0) > 0) "${imageMeta.width}x${imageMeta.height}" else ""}")
                            DebugLogCounters.noteMediaUpload(true)
                        }
                        store.dispatch(ChatAction.MediaUploadReady(
                            localFilePath = tempFile.absolutePath, mimeType = mimeType,
                            mediaType = MessageType.IMAGE, caption = caption,
                            durationMs = imageMeta.durationMs, replyToId = replyToId,
                            fileSize = imageMeta.sizeBytes,
                            width = imageMeta.width, height = imageMeta.height,
                        ))
                        MediaUploadBreadcrumbs.record("media.image_upload_done")
                        return@launch
                    }
                }

                // Runtime compression settings; compression runs only when the
                // server explicitly enables it.
                val videoEncoding = runCatching {
                    KoinJavaComponent.getKoin()
                        .get<MinVersionCheck>()
                        .androidVideoEncoding.value
                }.getOrNull()
                // Compression runs only when the settings resolved and the flag is true; a failed
                // lookup counts as disabled.
                val videoClientCompressEnabled = videoEncoding?.clientCompressEnabled == true

                // Null when compression is skipped, throws, or returns null; in each of these
                // cases the raw cached copy is what gets validated and sent.
                val videoCompressed: File? = if (!videoClientCompressEnabled) {
                    MediaUploadBreadcrumbs.record(
                        "compress_skipped_raw_upload",
                        mapOf("source_bytes" to tempFile.length()),
                    )
                    null
                } else {
                    try {
                        // The 4 Mbps fallback applies only when settings are missing; otherwise
                        // the bitrate is clamped to 1..16, so 24 becomes 16.
                        val videoBitrateMbps = if (videoEncoding != null) videoEncoding.bitrateMbps.coerceIn(1, 16) else 4
                        // With compression enabled videoEncoding is non-null; a missing
                        // maxDimensionPx falls back to 720, then the same 240..1080 clamp applies.
                        val videoMaxDimension = (videoEncoding?.maxDimensionPx ?: 720).coerceIn(240, 1080)

                        MediaUploadBreadcrumbs.record(
                            "compress_start",
                            mapOf("bitrate_mbps" to videoBitrateMbps, "max_px" to videoMaxDimension),
                        )
                        // The compressor reads from the original uri, not from tempFile, and its
                        // return value is the result of this try.
                        compressVideoWithTransformer(
                            ctx,
                            uri,
                            videoMaxDimension,
                            videoBitrateMbps,
                        ) { progress ->
                            uploadProgress = progress
                            onRecordingStateChanged?.invoke()
                        }
                    } catch (e: CancellationException) {
                        // On cancellation the cached copy is deleted and state cleared before
                        // rethrowing; the outer handler then clears state again and rethrows.
                        isUploading = false
                        uploadStatus = null
                        onRecordingStateChanged?.invoke()
                        try { tempFile.delete() } catch (_: Exception) {}
                        MediaUploadBreadcrumbs.record("compress_cancelled")
                        throw e
                    } catch (e: Exception) {
                        // Other compressor errors are logged and yield null, so the raw copy is
                        // sent.
                        MediaUploadBreadcrumbs.error("compress_threw", e)
                        null
                    }
                }
                // Detect a corrupt Transformer output and fall back to the raw
                // `tempFile` rather than shipping a file that can't be demuxed.
                val videoCompressedIsCorrupt = videoCompressed != null && looksLikeCorruptVideo(videoCompressed)
                if (videoCompressedIsCorrupt) {
                    MediaUploadBreadcrumbs.warn(
                        "compress_output_corrupt",
                        mapOf(
                            "compressed_bytes" to (videoCompressed?.length() ?: 0L),
                            "raw_bytes" to tempFile.length(),
                        ),
                    )
                    // Deleted only when it is a separate file, so the raw copy is never removed
                    // here.
                    if (videoCompressed != null && videoCompressed != tempFile) {
                        try { videoCompressed.delete() } catch (_: Exception) {}
                    }
                }
                val usableCompressed = if (videoCompressedIsCorrupt) null else videoCompressed
                // The file to validate and send is the usable compressed output if there is one,
                // otherwise the raw cached copy.
                val videoFile = usableCompressed ?: tempFile
                // Metadata is always read as video/mp4, even for a raw copy whose MIME type
                // differs.
                val videoMeta = extractMediaMetadata(videoFile, "video/mp4")

                // The size check applies to the file actually sent, after any compression.
                when (validateVideoSize(videoFile.length())) {
                    VideoSizeValidation.OK -> {
                        // Only a duration of exactly 0 rejects after compression; a null duration
                        // passes.
                        if (videoMeta.durationMs == 0L) {
                            isUploading = false
                            uploadStatus = null
                            onRecordingStateChanged?.invoke()
                            MediaUploadBreadcrumbs.record(
                                "rejected_video_invalid",
                                mapOf(
                                    "bytes" to videoFile.length(),
                                    "duration_ms" to null,
                                    "stage" to "post_compress",
                                ),
                            )
                            try { tempFile.delete() } catch (_: Exception) {}
                            // Both the raw copy and any separate compressed file are deleted
                            // before the error is shown.
                            if (videoCompressed != null && videoCompressed != tempFile) {
                                try { videoCompressed.delete() } catch (_: Exception) {}
                            }
                            onError?.invoke(
                                "Видео ещё не скачано из облака или повреждено. " +
                                        "Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.",
                            )
                            return@launch
                        }
                        uploadStatus = "Загрузка..."
                        onRecordingStateChanged?.invoke()
                        isUploading = false
                        uploadStatus = null
                        onRecordingStateChanged?.invoke()
                        val videoSummary = buildMetadataSummary(videoMeta)
                        if (videoSummary.isNotEmpty()) onMediaMetadata?.invoke(videoFile.absolutePath, videoSummary)
                        // Circle in any casing selects CIRCLE; any other hint, including null,
                        // gives RECTANGLE.
                        val videoFormat = if (videoFormatHint?.lowercase() == "circle") VideoFormat.CIRCLE else VideoFormat.RECTANGLE
                        // A Transformer output is always mp4; the picker-reported mime
                        // only describes the raw file.
                        val videoUploadMime = if (usableCompressed == null) mimeType else "video/mp4"
                        MediaUploadBreadcrumbs.record(
                            "dispatch_video_ready",
                            mapOf(
                                "upload_bytes" to videoMeta.sizeBytes,
                                "compressed" to (usableCompressed != null),
                                "raw_fallback" to videoCompressedIsCorrupt,
                                "mime" to videoUploadMime,
                                "format" to videoFormat.name,
                            ),
                        )
                        if (DebugLogSettings.isEnabledFast()) {
                            val dimStr = if ((videoMeta.width ?: 0) > 0) "${videoMeta.width}x${videoMeta.height}" else ""
                            val durStr = if ((videoMeta.durationMs ?: 0L) > 0L) " dur=${videoMeta.durationMs}ms" else ""
                            DebugLog.record(DebugLog.Category.MEDIA, "upload begin video/${videoFormat.name.lowercase()} mime=$videoUploadMime bytes=${videoMeta.sizeBytes} $dimStr$durStr")
                            DebugLogCounters.noteMediaUpload(true)
                        }
                        // Size, duration and dimensions come from the sent file's metadata rather
                        // than from the source.
                        store.dispatch(ChatAction.MediaUploadReady(
                            localFilePath = videoFile.absolutePath, mimeType = videoUploadMime,
                            mediaType = MessageType.VIDEO, caption = caption,
                            videoFormat = videoFormat,
                            durationMs = videoMeta.durationMs, replyToId = replyToId,
                            fileSize = videoMeta.sizeBytes,
                            width = videoMeta.width, height = videoMeta.height,
                        ))
                        // Only delete tempFile when a separate compressed file was
                        // dispatched instead of it.
                        if (usableCompressed != null) {
                            try { tempFile.delete() } catch (_: Exception) {}
                        }
                    }
                    // Over-size and under-size results delete both files; TOO_SMALL reuses the
                    // message about a video not yet downloaded.
                    VideoSizeValidation.TOO_LARGE -> {
                        isUploading = false
                        uploadStatus = null
                        onRecordingStateChanged?.invoke()
                        onError?.invoke("Видео слишком большое (максимум 1 ГБ)")
                        try { tempFile.delete() } catch (_: Exception) {}
                        if (videoCompressed != null && videoCompressed != tempFile) {
                            try { videoCompressed.delete() } catch (_: Exception) {}
                        }
                    }
                    VideoSizeValidation.TOO_SMALL -> {
                        isUploading = false
                        uploadStatus = null
                        onRecordingStateChanged?.invoke()
                        onError?.invoke(
                            "Видео ещё не скачано из облака или повреждено. " +
                                    "Откройте его в Галерее (Фото), дождитесь полной загрузки и попробуйте снова.",
                        )
                        try { tempFile.delete() } catch (_: Exception) {}
                        if (videoCompressed != null && videoCompressed != tempFile) {
                            try { videoCompressed.delete() } catch (_: Exception) {}
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation clears state and rethrows; other errors are reported with their
                // message after state is cleared.
                isUploading = false
                uploadStatus = null
                onRecordingStateChanged?.invoke()
                throw e
            } catch (e: Exception) {
                isUploading = false
                uploadStatus = null
                onRecordingStateChanged?.invoke()
                onError?.invoke("Ошибка: ${e.message}")
            }
        }
    }

    fun sendImageFromUri(ctx: Context, uri: Uri, replyToId: String?, caption: String?) {
        // Copies the image into a new cache file and dispatches it as IMAGE. Unlike
        // sendFileFromUri, it does no routing, has no size limit and does not reset
        // uploadProgress.
        scope.launch {
            isUploading = true
            onRecordingStateChanged?.invoke()
            try {
                // A missing type defaults to image/jpeg, which also picks the .jpg suffix.
                val mimeType = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                // The suffix is chosen by a substring of the MIME type: image/png gives .png, and
                // image/heic falls to .jpg.
                val imageExt = when {
                    mimeType.contains("png") -> ".png"
                    mimeType.contains("webp") -> ".webp"
                    mimeType.contains("gif") -> ".gif"
                    else -> ".jpg"
                }
                // createTempFile adds a unique part to the name, so two picks in the same
                // millisecond still get separate files.
                val tempFile = File.createTempFile("chat_img_${System.currentTimeMillis()}", imageExt, ctx.cacheDir)
                var copiedBytes = 0L
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        copiedBytes = input.copyTo(output, 16384)
                    }
                }
                // Same rule as the file path: no stream or an empty stream deletes the file and
                // reports a read error.
                if (copiedBytes <= 0L) {
                    try { tempFile.delete() } catch (_: Exception) {}
                    isUploading = false
                    onRecordingStateChanged?.invoke()
                    onError?.invoke("Не удалось прочитать изображение")
                    return@launch
                }
                // isUploading is cleared as soon as the copy exists, before metadata extraction
                // and dispatch.
                isUploading = false
                onRecordingStateChanged?.invoke()
                val metadata = extractMediaMetadata(tempFile, mimeType)
                val summary = buildMetadataSummary(metadata)
                if (summary.isNotEmpty()) onMediaMetadata?.invoke(tempFile.absolutePath, summary)
                MediaUploadBreadcrumbs.record(
                    "media.image_upload_start",
                    mapOf("bytes" to tempFile.length(), "mime" to mimeType),
                )
                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(DebugLog.Category.MEDIA, "upload begin image mime=$mimeType bytes=${tempFile.length()} ${if ((metadata.width ?: 0) > 0) "${metadata.width}x${metadata.height}" else ""}")
                    DebugLogCounters.noteMediaUpload(true)
                }
                store.dispatch(ChatAction.MediaUploadReady(
                    localFilePath = tempFile.absolutePath, mimeType = mimeType,
                    mediaType = MessageType.IMAGE, caption = caption,
                    durationMs = metadata.durationMs, replyToId = replyToId,
                    fileSize = metadata.sizeBytes,
                    width = metadata.width, height = metadata.height,
                ))
                MediaUploadBreadcrumbs.record("media.image_upload_done")
            } catch (e: CancellationException) {
                isUploading = false
                onRecordingStateChanged?.invoke()
                throw e
            } catch (e: Exception) {
                isUploading = false
                onRecordingStateChanged?.invoke()
                onError?.invoke("Ошибка: ${e.message}")
            }
        }
    }

    // ── Cleanup ────────────────────────────────────────────────

    fun release() {
        // Releases both recorders. It does not cancel timerJob or amplitudeJob, which stop only
        // through the stop and cancel methods or through the scope.
        audioRecorder?.release()
        videoRecorder?.release()
    }

    // ── Private helpers ────────────────────────────────────────

    private fun mimeFromAudioFile(file: File): String =
        when (file.extension.lowercase()) {
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            "3gp" -> "audio/3gpp"
            "opus" -> "audio/opus"
            else -> "audio/ogg"
        }

    /**
     * Counting restarts from zero: the previous timer is cancelled, and the first tick lands after
     * one full second.
     */
    private fun startRecordingTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            var elapsedSeconds = 0L
            // Each tick publishes the new count and notifies the UI, and the loop ends when the
            // job is cancelled.
            while (isActive) {
                delay(1_000)
                elapsedSeconds += 1
                recordingDurationSeconds = elapsedSeconds
                onRecordingStateChanged?.invoke()
            }
        }
    }

    /**
     * Samples every 100 ms into a window of 50 entries, so the flow holds about the last 5
     * seconds; the 51st sample drops the oldest one.
     */
    private fun startAmplitudePolling() {
        amplitudeJob?.cancel()
        amplitudeJob = scope.launch {
            val sampleWindow = mutableListOf<Int>()
            while (isActive) {
                delay(100)
                // A missing recorder contributes 0 instead of stopping the poll.
                val amp = audioRecorder?.getAmplitude() ?: 0
                sampleWindow.add(amp)
                if (sampleWindow.size > 50) sampleWindow.removeAt(0)
                // Publishes a copy, so collectors never share the mutable window.
                _amplitudes.value = sampleWindow.toList()
            }
        }
    }
}
