/*
 * Dispatches one of eleven numbered click actions, plus a fallback, by casting the three untyped
 * captures to whatever each branch expects, so a capture of the wrong type throws
 * ClassCastException only when that click runs. The branches set Compose state, write small
 * preferences, navigate, start activities or launch coroutines in view-model or caller scopes. The
 * voice branch stops the chat recorder, builds a normalized waveform and hands a MediaUploadReady
 * to the chat controller. The refresh branch throttles taps through shared FetchState fields.
 */
package app.offlinecache.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import app.biometric.BiometricAuth
import app.cache.queries.ModuleLambda
import app.chat.messages.MediaPickerParams
import app.chat2.MediaUploadReady
import app.config.BuildFlags
import app.feed.PostMenu
import app.log.DebugLog
import app.log.EventLog
import app.log.FetchState
import app.log.LogCategory
import app.log.RequestStats
import app.notification.InAppNotification
import app.refresh.RefreshJob
import app.security.FailureCallback
import app.ui.content.AppLockCallback
import app.ui.screens.ActionCallback
import app.ui.screens.UiScale
import app.util.PermissionList
import app.chat.AddCommentAction
import app.chat.AppLockViewModel
import app.chat.AuthViewModel
import app.chat.BlockUserJob
import app.chat.ChatRoomAction
import app.viewmodel.ChatRoomViewModel
import app.viewmodel.FeedViewModel
import app.viewmodel.ModerationViewModel
import app.chat.SortComparator
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.Post
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers of several screens; caseIndex selects which action runs.
class ActionLambda(
    val caseIndex: Int,
    val contextCapture: Any?,
    val stateCapture: Any?,
    val valueCapture: Any?,
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                val scaleState = stateCapture as MutableState<UiScale>
                val scale = valueCapture as UiScale
                val context = contextCapture as Context
                // State is set before the preference is written, so the screen rescales at once;
                // apply() writes asynchronously and stores the enum's name string.
                scaleState.value = scale
                val editor = context.getSharedPreferences("calm_speech_prefs", 0).edit()
                editor.putString("ui_scale_preference", scale.name)
                editor.apply()
                return
            }
            1 -> {
                val authViewModel = stateCapture as AuthViewModel
                val context = contextCapture as Context
                val onLogoutClick = valueCapture as () -> Unit
                // Logout receives the application context rather than the screen's, plus the
                // reason "explicit"; onLogoutClick runs only after logout() returns.
                authViewModel.logout(context.applicationContext, "explicit")
                onLogoutClick()
                return
            }
            2 -> {
                val context = valueCapture as Context
                val showUpdatePopup = stateCapture as MutableState<Boolean>
                // The popup is hidden and the prompt time saved before any activity starts, so the
                // timestamp is recorded even if neither store launch succeeds.
                showUpdatePopup.value = false
                val prefs = (contextCapture as Context).getSharedPreferences("update_prompt_prefs", 0)
                prefs.edit().putLong("lastUpdatePromptAt", System.currentTimeMillis()).apply()
                // 268435456 = FLAG_ACTIVITY_NEW_TASK
                val marketIntent = Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + "com.example.app"))
                marketIntent.addFlags(268435456)
                try {
                    // If no app handles the market: scheme, the catch retries with the store's web
                    // address; activities start from valueCapture's context, while the preferences
                    // come from contextCapture.
                    context.startActivity(marketIntent)
                    return
                } catch (e: ActivityNotFoundException) {
                    val webIntent = Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.app"))
                    webIntent.addFlags(268435456)
                    context.startActivity(webIntent)
                    return
                }
            }
            3 -> {
                val navController = valueCapture as NavController
                val inAppNotification = stateCapture as MutableState<InAppNotification?>
                // Clearing the notification before navigating dismisses the banner; the route
                // comes from the captured notification's channelId, e.g. channel "abc" gives
                // "chat_room/abc".
                inAppNotification.value = null
                navController.navigate("chat_room/" + (contextCapture as InAppNotification).channelId, ModuleLambda(25))
                return
            }
            4 -> {
                val onDeleteConfirmed = valueCapture as (Post) -> Unit
                val post = contextCapture as Post
                val postToDelete = stateCapture as MutableState<Post?>
                // The delete callback runs before postToDelete is cleared, so the pending post is
                // still set while the deletion is handed off.
                onDeleteConfirmed(post)
                postToDelete.value = null
                return
            }
            5 -> {
                val chatRoomViewModel = stateCapture as ChatRoomViewModel
                val context = contextCapture as Context
                val mediaPicker = valueCapture as MediaPickerParams
                // The view model is initialized with the context before the RECORD_AUDIO request;
                // ChatRoomAction(chatRoomViewModel, 2) receives the permission result.
                chatRoomViewModel.initialize(context)
                mediaPicker.requestPermissions.invoke(PermissionList.of("android.permission.RECORD_AUDIO"), ChatRoomAction(chatRoomViewModel, 2))
                return
            }
            6 -> {
                val moderationViewModel = valueCapture as ModerationViewModel
                val userId = contextCapture as String
                val blockConfirmUserId = stateCapture as MutableState<String?>
                val onBlocked = ActionCallback(6)
                // The user is marked pending and added to blockedUserIds before the block job
                // starts, so the UI shows the block at once; the job then runs in the view model's
                // scope with onBlocked, and the confirm dialog state is cleared.
                moderationViewModel.setState(
                    moderationViewModel.getState().copy(
                        pendingBlockUserId = userId,
                        blockedUserIds = moderationViewModel.getState().blockedUserIds + userId,
                    )
                )
                moderationViewModel.viewModelScope.launch(block = BlockUserJob(moderationViewModel, userId, null, onBlocked, null))
                blockConfirmUserId.value = null
                return
            }
            7 -> {
                val chatRoomViewModel = stateCapture as ChatRoomViewModel
                val text = valueCapture as String
                val onDone = contextCapture as () -> Unit
                // Blank text becomes a null caption, e.g. "  " trims to "" and so sends no
                // caption.
                var caption: String? = text.trim()
                if (caption.length <= 0) {
                    caption = null
                }
                val voiceRecorder = chatRoomViewModel.voiceRecorder
                // Timer and amplitude jobs are cancelled first so they stop updating while the
                // recorder is torn down.
                voiceRecorder.timerJob?.cancel(null)
                voiceRecorder.amplitudeJob?.cancel(null)
                val recorder = voiceRecorder.recorder
                var file: File? = null
                // With no recorder only onDone runs; a recorder that is not recording leaves file
                // null, which later takes the not-found path.
                if (recorder != null) {
                    if (recorder.isRecording) {
                        // On success the recorder is released and its output file kept; if stop()
                        // throws, the recorder is still released and the partial file deleted, so
                        // file stays null and the error path below is taken.
                        try {
                            val mediaRecorder = recorder.mediaRecorder as MediaRecorder?
                            mediaRecorder?.stop()
                            val stoppedRecorder = recorder.mediaRecorder as MediaRecorder?
                            stoppedRecorder?.release()
                            recorder.isRecording = false
                            recorder.mediaRecorder = null
                            file = recorder.outputFile as File?
                        } catch (e: Exception) {
                            val failedRecorder = recorder.mediaRecorder as MediaRecorder?
                            failedRecorder?.release()
                            recorder.isRecording = false
                            recorder.mediaRecorder = null
                            val failedFile = recorder.outputFile as File?
                            failedFile?.delete()
                        }
                    }
                    // Duration comes from whole elapsed seconds, so 7 s gives 7000 ms.
                    val durationMs = voiceRecorder.elapsedSeconds * 1000L
                    val amplitudes = voiceRecorder.amplitudes.value as Iterable<Number>
                    // Each amplitude is divided by 32767, so 32767 maps to 1.0 and 16384 to about
                    // 0.5; the list is presized to the collection's size when known, otherwise 10.
                    val waveform = ArrayList<Float>(if (amplitudes is Collection<*>) amplitudes.size else 10)
                    for (number in amplitudes) {
                        waveform.add(number.toInt().toFloat() / 32767)
                    }
                    // The voice message replies to the message the chat controller currently has
                    // in replyingTo, or to nothing when that is null.
                    val replyToId = voiceRecorder.chatController.state.value.replyingTo?.id
                    voiceRecorder.isRecording = false
                    voiceRecorder.onRecordingStopped?.invoke()
                    val recordedFile = file
                    // A missing or deleted file reports "Recording file not found" through onError
                    // and still calls onDone.
                    if (recordedFile == null || !recordedFile.exists()) {
                        voiceRecorder.onError?.invoke("Recording file not found")
                        onDone()
                        return
                    }
                    // The MIME type follows the lowercase extension: ogg and unknown extensions
                    // give audio/ogg, opus gives audio/opus, m4a audio/mp4 and 3gp audio/3gpp,
                    // e.g. "clip.M4A" yields audio/mp4.
                    val extension = recordedFile.extension.lowercase(Locale.ROOT)
                    val mimeType = if (extension != "ogg") {
                        if (extension == "opus") {
                            "audio/opus"
                        } else if (extension == "m4a") {
                            "audio/mp4"
                        } else if (extension != "3gp") {
                            "audio/ogg"
                        } else {
                            "audio/3gpp"
                        }
                    } else {
                        "audio/ogg"
                    }
                    var uploadCaption: String? = null
                    if (caption != null) {
                        val trimmedCaption = caption.trim()
                        if (trimmedCaption.length > 0) {
                            uploadCaption = trimmedCaption
                        }
                    }
                    // Start and done events bracket sendMedia; with debug logging on, a media log
                    // line is also written and RequestStats is set active.
                    EventLog.track("media.voice_upload_start", mapOf(Pair("bytes", recordedFile.length()), Pair("duration_ms", durationMs)))
                    if (BuildFlags.debugLogging) {
                        DebugLog.log(LogCategory.MEDIA, "upload begin voice mime=" + mimeType + " bytes=" + recordedFile.length() + " durationMs=" + durationMs)
                        RequestStats.setActive(true)
                    }
                    voiceRecorder.chatController.sendMedia(
                        MediaUploadReady(
                            recordedFile.absolutePath,
                            mimeType,
                            MessageType.VOICE,
                            uploadCaption,
                            durationMs = durationMs,
                            replyToId = replyToId,
                            waveform = waveform,
                        )
                    )
                    EventLog.track("media.voice_upload_done", emptyMap())
                    onDone()
                } else {
                    onDone()
                }
                return
            }
            8 -> {
                val scope = contextCapture as CoroutineScope
                val isResetting = stateCapture as MutableState<Boolean>
                // isResetting guards re-entry, since while it is true further taps do nothing;
                // this branch clears it only when the throttle drops the tap, and otherwise hands
                // it to RefreshJob.
                if (!isResetting.value) {
                    isResetting.value = true
                    FetchState.pendingRefresh.value = false
                    val currentTimeMillis = System.currentTimeMillis()
                    // Taps within 8 s of the last refresh are ignored.
                    if (currentTimeMillis - FetchState.lastRefreshTapAt < 8000L) {
                        // A dropped tap leaves lastRefreshTapAt unchanged, e.g. last tap at 100000
                        // ms and now 105000 ms gives 5000 < 8000, and the next accepted tap is at
                        // 108000 ms or later.
                        isResetting.value = false
                    } else {
                        FetchState.lastRefreshTapAt = currentTimeMillis
                        val screen = FetchState.currentScreen
                        val details = mapOf(Pair("screen", screen.analyticsName)).entries
                            .sortedWith(SortComparator(5))
                            .joinToString(" ", transform = ModuleLambda(10))
                        // The log message is the event name, followed by the joined screen detail
                        // when that string is non-empty.
                        val message = if (details.length != 0) {
                            "cache.refresh_tapped" + " " + details
                        } else {
                            "cache.refresh_tapped"
                        }
                        DebugLog.log(LogCategory.NETWORK, message)
                        scope.launch(block = RefreshJob(isResetting, null))
                    }
                }
                return
            }
            9 -> {
                val post = contextCapture as PostMenu
                val menuExpanded = stateCapture as MutableState<Boolean>
                // The menu closes before the post id is passed to the callback.
                menuExpanded.value = false
                val postId = post.id
                (valueCapture as (String) -> Unit).invoke(postId)
                return
            }
            10 -> {
                val feedViewModel = valueCapture as FeedViewModel
                val postId = contextCapture as String
                val commentText = stateCapture as MutableState<String>
                // Blank or whitespace-only text is ignored; the text is read before launching and
                // the field cleared right after, without waiting for the comment to be added.
                if (!commentText.value.isBlank()) {
                    val comment = commentText.value
                    feedViewModel.viewModelScope.launch(block = AddCommentAction(feedViewModel, postId, comment, null))
                    commentText.value = ""
                }
                return
            }
            else -> {
                // Every caseIndex outside 0 to 10, negatives included, lands here: biometric
                // authentication on the activity in stateCapture, with AppLockCallback wrapping
                // the view model and onUnlocked for success and FailureCallback(23) for failure.
                val appLockViewModel = valueCapture as AppLockViewModel
                val onUnlocked = contextCapture as ActionCallback
                val onSuccess = AppLockCallback(appLockViewModel, onUnlocked, 1)
                val onFailure = FailureCallback(23)
                BiometricAuth.authenticate(stateCapture as FragmentActivity, onSuccess, onFailure)
                return
            }
        }
    }
}
