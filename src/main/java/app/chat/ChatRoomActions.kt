/*
 * Runs one of several one-argument chat-room UI actions, chosen by index when the callback is
 * invoked. The argument's expected type depends on the index (a String, ChatRoomSelection, Message
 * or PreviewView) and is cast without a check, so a value of the wrong type throws
 * ClassCastException. Most indices publish one event to chatState or to the event channels of
 * signInHelper or httpClient. A few also write saved state or configure the camera preview.
 */
package app.chat

import androidx.camera.view.PreviewView
import androidx.lifecycle.SavedStateHandle
import app.chat.media.ChatEventChannel
import app.chat.media.ChatRoomSelection
import app.chat2.ConfirmForward
import app.chat2.DeleteMessage2
import app.chat2.MarkRead
import app.chat2.OpenReadByList
import app.chat2.PinMessage2
import app.chat2.RetryMessage
import app.chat2.SetReplyingTo
import app.chat2.StartForwarding
import app.chat2.UnpinMessage
import app.chat2.UpdateSearchQuery
import com.midedor.shared.domain.model.Message

class ChatRoomActions(
    val owner: ChatViewModel,
    val index: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (index) {
            0 -> {
                val msg = value as String
                owner.setUiState(owner.getUiState().copy(inputText = msg))
            }
            1 -> {
                val selection = value as ChatRoomSelection
                // The selection is written both to owner.selection and to the UI state so the two
                // hold the same value.
                owner.selection.value = selection
                owner.setUiState(owner.getUiState().copy(selection = selection))
            }
            2 -> owner.chatState.onEvent(MarkRead(value as String))
            3 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(UnpinMessage(value as String))
            4 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(OpenReadByList(value as String))
            5 -> owner.replyToMessage(value as String)
            6 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(ConfirmForward(value as String))
            7 -> owner.replyToMessage(value as String)
            8 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(StartForwarding(value as Message))
            9 -> owner.chatState.onEvent(RetryMessage(value as Message))
            10 -> {
                val msg = value as Message
                val signInHelper = owner.signInHelper
                (signInHelper.holderSignIn as SavedStateHandle).set("replyToMessageId", msg.id)
                (signInHelper.publishEvent as ChatEventChannel).onEvent(SetReplyingTo(msg))
            }
            11 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(DeleteMessage2(value as String))
            12 -> (owner.signInHelper.publishEvent as ChatEventChannel).onEvent(PinMessage2(value as String))
            13 -> {
                val query = value as String
                val httpClient = owner.httpClient
                (httpClient.savedState as SavedStateHandle).set("searchQuery", query)
                (httpClient.events as ChatEventChannel).onEvent(UpdateSearchQuery(query))
            }
            else -> {
                val previewView = value as PreviewView
                val surfaceProvider = previewView.surfaceProvider
                val mediaController = owner.mediaController
                val mediaCompressor = mediaController.mediaCompressor ?: return
                // Stored on the compressor even when neither branch below runs, so it is kept when
                // there is no preview and the camera is not bound.
                mediaCompressor.surfaceProvider = surfaceProvider
                val preview = mediaCompressor.preview
                // An existing preview gets the new surface directly. Without one, a camera that is
                // already bound is rebound, which needs both the camera provider and the lifecycle
                // owner.
                if (preview != null) {
                    preview.setSurfaceProvider(surfaceProvider)
                } else if (mediaCompressor.isBound) {
                    val cameraProvider = mediaCompressor.cameraProvider
                    if (cameraProvider != null) {
                        val lifecycleOwner = mediaCompressor.lifecycleOwner
                        if (lifecycleOwner != null) {
                            mediaCompressor.bindUseCases(cameraProvider = cameraProvider, lifecycleOwner = lifecycleOwner)
                        }
                    }
                }
            }
        }
    }
}
