/*
 * Runs one of several chat-room UI actions on the owning ChatViewModel, chosen by index when this
 * no-argument callback is invoked. Some indices only forward a chat event to chatState or to the
 * event channels held by signInHelper and httpClient. The rest drive owner.mediaController. Index
 * 2 starts audio recording and launches jobs into audioSink and videoSink. The else branch cancels
 * both jobs and discards the recording. Indices 13 and 14 end a video recording, and index 0
 * copies the controller's current flags into the UI state.
 */
package app.chat

import androidx.lifecycle.SavedStateHandle
import app.chat.media.ChatEventChannel
import app.chat2.ChatEventSingleton
import app.chat2.ChatState
import app.chat2.FilterByHashtag
import app.chat2.SearchVisibilityEvent
import kotlinx.coroutines.launch

/**
 * The index is fixed at construction, so each instance always performs the same action; any index
 * above 15 falls to the else branch.
 */
class ChatRoomAction(
    val owner: ChatViewModel,
    val index: Int
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> {
                // Builds a new UI state from the media controller's recording, upload and
                // amplitude fields, so the UI state holds their values as of the moment this runs.
                owner.setUiState(
                    owner.getUiState().copy(
                        isRecording = owner.mediaController.recording,
                        isRecordingVideo = owner.mediaController.videoRecording,
                        recordingDurationSeconds = owner.mediaController.elapsedSeconds,
                        isUploading = owner.mediaController.uploading,
                        uploadProgress = owner.mediaController.uploadProgress,
                        recordingAmplitude = owner.mediaController.amplitudes
                    )
                )
            }
            1 -> owner.chatState.onEvent(ChatEventSingleton.DismissError)
            2 -> {
                val mediaController = owner.mediaController
                val recorder = mediaController.recorder
                val scope = mediaController.scope
                // The recorder is prepared lazily on first use. If there is no app context, it
                // stays null and the else branch below reports an error.
                if (recorder == null) {
                    val appContext = mediaController.appContext
                    if (appContext != null) {
                        mediaController.prepareRecorder(appContext)
                    }
                }
                // Re-read after prepareRecorder, because the local recorder captured above is
                // still null in that case.
                val audioMediaRecorder = mediaController.recorder
                if (audioMediaRecorder != null) {
                    try {
                        audioMediaRecorder.start()
                        // State is reset only after start() returns, so a start that throws leaves
                        // the previous flags and jobs as they were.
                        mediaController.amplitudeFlow.value = emptyList()
                        mediaController.recording = true
                        mediaController.elapsedSeconds = 0L
                        mediaController.onDone?.invoke()
                        // Any earlier job is cancelled before a new one replaces it, so a repeated
                        // start never leaves two timer jobs running at once.
                        mediaController.audioSink?.cancel(null)
                        mediaController.audioSink = scope.launch {
                            mediaController.tickRecordingTimer()
                        }
                        mediaController.videoSink?.cancel(null)
                        mediaController.videoSink = scope.launch {
                            mediaController.sampleAmplitude()
                        }
                    } catch (securityException: SecurityException) {
                        mediaController.onError?.invoke("Нет доступа к микрофону.")
                    } catch (exception: Exception) {
                        mediaController.onError?.invoke("Failed to start recording: ${exception.message}")
                    }
                } else {
                    mediaController.onError?.invoke("Микрофон не готов.")
                }
            }
            3 -> owner.chatState.onEvent(ChatEventSingleton.ScrollToBottom)
            4 -> {
                // Clears the stored reply id before publishing CancelReply; ChatRoomActions index
                // 10 writes the same key.
                val signInHandler = owner.signInHelper
                (signInHandler.holderSignIn as SavedStateHandle).set("replyToMessageId", null as String?)
                (signInHandler.publishEvent as ChatEventChannel).onEvent(ChatEventSingleton.CancelReply)
            }
            5 -> {
                val inputState = owner.inputState
                inputState.selectedMessage = null
                inputState.raiseToast?.invoke(null)
            }
            6 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(ChatEventSingleton.CancelForwarding)
            7 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(ChatEventSingleton.DismissReadByList)
            8 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(FilterByHashtag())
            9 -> owner.chatState.onEvent(ChatEventSingleton.DismissError)
            10 -> (owner.httpClient.events as ChatEventChannel).onEvent(SearchVisibilityEvent(false))
            11 -> (owner.httpClient.events as ChatEventChannel).onEvent(ChatEventSingleton.NextSearchResult)
            12 -> (owner.httpClient.events as ChatEventChannel).onEvent(ChatEventSingleton.PreviousSearchResult)
            // Stops a video recording without sending it. The timer job is cancelled before
            // elapsedSeconds is reset to 0.
            13 -> {
                val mediaController = owner.mediaController
                mediaController.audioSink?.cancel(null)
                val mediaCompressor = mediaController.mediaCompressor
                if (mediaCompressor != null) {
                    mediaCompressor.stopRecording()
                }
                mediaController.videoRecording = false
                mediaController.elapsedSeconds = 0L
                mediaController.onDone?.invoke()
            }
            14 -> {
                val mediaController = owner.mediaController
                // Cancels the audioSink job before elapsedSeconds is read below for the duration.
                mediaController.audioSink?.cancel(null)
                val mediaCompressor = mediaController.mediaCompressor
                if (mediaCompressor != null) {
                    // elapsedSeconds 7 gives durationMs 7000.
                    val durationMs = mediaController.elapsedSeconds * 1000L
                    // With no active recording the file counts as missing. Otherwise the recording
                    // is stopped and its state cleared. If stopping throws, the partial file is
                    // deleted and null is returned, so both failures end in the error below.
                    val outputFile = if (!mediaCompressor.isRecording && mediaCompressor.recording == null) {
                        null
                    } else {
                        try {
                            mediaCompressor.recording?.stop()
                            mediaCompressor.recording = null
                            mediaCompressor.isRecording = false
                            mediaCompressor.outputFile
                        } catch (exception: Exception) {
                            mediaCompressor.recording = null
                            mediaCompressor.isRecording = false
                            mediaCompressor.outputFile?.delete()
                            null
                        }
                    }
                    // The reply target is read before the send is launched, so later chat-state
                    // changes do not alter which message the video note replies to.
                    val replyingToUuid = (mediaController.viewModel.state.value as ChatState).replyingTo?.id
                    mediaController.videoRecording = false
                    mediaController.onDone?.invoke()
                    if (outputFile == null) {
                        mediaController.onError?.invoke("Video file not found")
                    } else {
                        mediaController.scope.launch {
                            mediaController.sendVideoNote(mediaCompressor, outputFile, durationMs, replyingToUuid)
                        }
                    }
                }
            }
            15 -> {
                // A missing compressor, camera provider or lifecycle owner, or a recording in
                // progress, makes the flip a silent no-op.
                val mediaCompressor = owner.mediaController.mediaCompressor ?: return
                if (mediaCompressor.isRecording) return
                val cameraProvider = mediaCompressor.cameraProvider ?: return
                val lifecycleOwner = mediaCompressor.lifecycleOwner ?: return
                // Toggles the lens: 0 becomes 1, and 1 or any other value becomes 0. The camera is
                // then rebound with the new lens.
                mediaCompressor.lensFacing = if (mediaCompressor.lensFacing == 0) 1 else 0
                mediaCompressor.bindUseCases(cameraProvider = cameraProvider, lifecycleOwner = lifecycleOwner)
            }
            else -> {
                // Discards an audio recording: both jobs started in index 2 are cancelled, the
                // recorder is cancelled, and the flags return to their idle values.
                val mediaController = owner.mediaController
                mediaController.videoSink?.cancel(null)
                mediaController.audioSink?.cancel(null)
                mediaController.recorder?.cancel()
                mediaController.amplitudeFlow.value = emptyList()
                mediaController.recording = false
                mediaController.elapsedSeconds = 0L
                mediaController.onDone?.invoke()
            }
        }
    }
}
