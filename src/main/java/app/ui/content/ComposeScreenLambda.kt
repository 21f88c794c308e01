/*
 * Replays one of five screen-level composables when Compose restarts their group: login content, a
 * chat room, a voice-recording dialog, a selectable media list or an error placeholder. The type
 * tag chosen at construction selects the callee, and up to five untyped slots carry its arguments.
 * The two typed constructors fix tags 1 and 2 and reorder their parameters into the slots. The
 * generic constructor takes the tag directly and is the only way to reach tag 0, tag 3 or the
 * placeholder. Every call forwards the captured flags with the lowest bit set, so the callee
 * recomposes instead of skipping.
 */
package app.ui.content

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.LifecycleOwner
import app.chat.AuthViewModel
import app.chat.CancelRecordingAction
import app.chat.ChatViewModel
import app.chat.media.MediaPicker
import app.chat.picker.PickerScreens
import app.chat.ui2.ChatScreens
import app.chat.ui3.Placeholders
import app.gallery.NavActionHandler
import app.state.ComposeUtils
import app.ui.chat2.ChatComposables
import app.ui.login.LayoutUtils
import app.ui.widgets.SendRecordingAction
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Recomposition callback that re-invokes a screen composable with its captured arguments.
 */
class ComposeScreenLambda private constructor(
    private val type: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val flags: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Takes the tag as its last argument and keeps the slots in parameter order, so the caller
     * must supply them in the order the chosen branch casts them. For example, tag 3 expects the
     * picker, view model, lifecycle owner, context and caption callback.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Function<*>?,
        flags: Int,
        type: Int
    ) : this(type, first, second, third, fourth, fifth, flags)

    /**
     * Fixes tag 1 and swaps the middle arguments: the back handler goes into the second slot and
     * the view model into the third, which matches the casts in branch 1.
     */
    constructor(
        channelId: String?,
        chatRoomViewModel: ChatViewModel?,
        onBackClick: NavActionHandler?,
        onLongMessageClick: Function1<*, *>?,
        channelName: String?,
        flags: Int
    ) : this(1, channelId, onBackClick, chatRoomViewModel, onLongMessageClick, channelName, flags)

    /**
     * Fixes tag 2. Cancel and send go into the second and third slots and the amplitudes into the
     * fourth, so the list is stored after the callbacks even though it is the second parameter.
     */
    constructor(
        recordingDuration: String?,
        amplitudes: List<*>?,
        onCancel: CancelRecordingAction?,
        onSend: SendRecordingAction?,
        modifier: Modifier?,
        flags: Int
    ) : this(2, recordingDuration, onCancel, onSend, amplitudes, modifier, flags)

    override fun invoke(composer: Composer, changed: Int) {
        when (type) {
            // Every slot is cast to a non-null handler or view model here, so a null in any of the
            // five fails the cast.
            0 -> {
                LayoutUtils.LoginContent(
                    authViewModel = first as AuthViewModel,
                    onBackClick = second as NavActionHandler,
                    onLoginSuccess = third as NavActionHandler,
                    onPendingVerification = fourth as NavActionHandler,
                    onRegisterClick = fifth as NavActionHandler,
                    composer = composer,
                    changed = ComposeUtils.updateChangedFlags(flags or 0x1)
                )
            }
            
            // Only the channel id, view model and back handler must be present; the long-press
            // callback and the channel name may be null.
            1 -> {
                ChatScreens.showChatRoom(
                    channelId = first as String,
                    chatRoomViewModel = third as ChatViewModel,
                    onBackClick = second as NavActionHandler,
                    onLongMessageClick = fourth as Function1<*, *>?,
                    channelName = fifth as String?,
                    composer = composer,
                    changed = ComposeUtils.updateChangedFlags(flags or 0x1)
                )
            }
            
            // The duration and both callbacks are required; the amplitudes and the modifier may be
            // null.
            2 -> {
                ChatComposables.voiceRecordingDialog(
                    recordingDuration = first as String,
                    amplitudes = fourth as List<*>?,
                    onCancel = second as CancelRecordingAction,
                    onSend = third as SendRecordingAction,
                    modifier = fifth as Modifier?,
                    composer = composer,
                    changed = ComposeUtils.updateChangedFlags(flags or 0x1)
                )
            }
            
            // Every argument, including the caption callback, is cast to a non-null type.
            3 -> {
                PickerScreens.SelectableItemList(
                    mediaPicker = first as MediaPicker,
                    chatRoomViewModel = second as ChatViewModel,
                    lifecycleOwner = third as LifecycleOwner,
                    context = fourth as Context,
                    onAttachCaption = fifth as Function2<*, *, *>,
                    composer = composer,
                    changed = ComposeUtils.updateChangedFlags(flags or 0x1)
                )
            }
            
            else -> {
                // Reached for any tag outside 0 to 3; for example, tag 7 from the generic
                // constructor also lands here. Only the modifier and the action may be null.
                Placeholders.ErrorPlaceholder(
                    icon = first as ImageVector,
                    title = second as String,
                    subtitle = third as String,
                    modifier = fourth as Modifier?,
                    action = fifth as Function2<*, *, *>?,
                    composer = composer,
                    changed = ComposeUtils.updateChangedFlags(flags or 0x1)
                )
            }
        }
    }
}
