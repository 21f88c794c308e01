/*
 * Renders the chat room screen from one uiState snapshot plus Compose state holders supplied by
 * the caller. Values from uiState and the State fields flow into the top bar, search views,
 * message list and input bar. User actions flow back as lambdas into ChatViewModel or
 * ModerationViewModel, or write to the MutableState holders. Each of actionTargetId, errorMessage,
 * reportTargetId and blockUserId drives one dialog: a non-null value shows it and writing null
 * hides it. messageText and cursorPosition are shared by the input bar, the attachment launchers
 * and view-model calls that receive the holders directly.
 */
package app.chat.ui3

import S.C2_2
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.lifecycle.LifecycleOwner
import app.chat.ChatRoomUiState
import app.chat.ChatViewModel
import app.chat.ModerationViewModel
import app.chat.actions.UserActionDialog
import app.chat.dialogs.MessageActionsDialog
import app.chat.dialogs.ReportSheet
import app.chat.header.ChatTopBar
import app.chat.header.ProfileDialog
import app.chat.panels.AttachmentLaunchers
import app.chat.panels.ErrorDialog
import app.chat.panels.SearchResultsList
import app.chat.messages.MediaPickerParams
import app.probe.NetworkStatus
import app.voice.VoiceRecorder
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every dependency arrives through the constructor, so invoke takes no arguments. Plain values are
 * fixed for this instance, while State and MutableState fields are read during composition, so
 * changing them recomposes the scopes that read them.
 */
class ChatScreenContent(
    private val params: MediaPickerParams,
    private val chatViewModel: ChatViewModel,
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val uiState: ChatRoomUiState,
    private val channelName: String,
    private val isCompact: Boolean,
    private val onBack: () -> Unit,
    private val networkStatus: NetworkStatus,
    private val searchQuery: String?,
    private val title: String,
    private val members: List<Any>,
    private val isOwner: Boolean,
    private val inviteCode: String?,
    private val listState: LazyListState,
    private val uriHandler: UriHandler,
    private val isEditable: Boolean,
    private val pinnedMessage: Message?,
    private val voiceRecorder: VoiceRecorder,
    private val searchResults: State<List<Any>>,
    private val actionTargetId: MutableState<String?>,
    private val userNames: State<Map<String, String>>,
    private val userAvatars: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val messageText: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val reportTargetId: MutableState<String?>,
    private val moderationViewModel: ModerationViewModel,
    private val blockUserId: MutableState<String?>,
    private val cursorPosition: MutableState<Int>,
    private val isRecording: State<Boolean>,
    private val reportSheetState: C2_2,
) {
    /**
     * The Column stacks the top bar, the optional search views, the message list and the input
     * bar. Overlays are declared in the Box after the Column, so they draw on top of it. Dialogs
     * are emitted after the Box.
     */
    @Composable
    operator fun invoke(): Unit {
        val state = uiState
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                // In compact mode the top bar gets an online count of 0 instead of the real one.
                // The search toggle inverts isSearchActive as read from this snapshot.
                ChatTopBar(
                    channelName,
                    if (isCompact) 0 else state.onlineCount,
                    onBack,
                    state.isSearchActive,
                    { chatViewModel.setSearchActive(!state.isSearchActive) },
                    isCompact,
                    state.isMuted,
                    { chatViewModel.openChannelInfo() },
                )
                // The search bar slides in from above the message list.
                AnimatedVisibility(
                    visible = state.isSearchActive,
                    enter = slideInVertically { -it } + fadeIn(),
                    exit = slideOutVertically { -it } + fadeOut(),
                ) {
                    ChatSearchBar(state, chatViewModel)
                }
                ConnectionBanner(networkStatus, true)
                // The list shows when either the local searchResults state or the view model's
                // searchMatches is non-empty, and both lists are handed to it.
                if (searchResults.value.isNotEmpty() || state.searchMatches.isNotEmpty()) {
                    SearchResultsList(
                        searchResults.value,
                        searchQuery,
                        remember { { id: String -> actionTargetId.value = id } },
                        state.searchMatches,
                    )
                }
                // The chip appears whenever a query exists, even if nothing matched. Clearing goes
                // through the view model because searchQuery is a fixed constructor value here.
                if (searchQuery != null) {
                    SearchQueryChip(searchQuery, { chatViewModel.clearSearch() })
                }
                val role = state.currentUserRole
                // Only ADMIN and MODERATOR count as moderators; any other role value gives false.
                val isModerator = role == UserRole.ADMIN || role == UserRole.MODERATOR
                // Only the first typing user is named; an empty typingUsers list gives null.
                val typingUserName = state.typingUsers.firstOrNull()?.name
                // Arguments are positional, so their order must match MessageList's parameter list
                // exactly. Several neighbouring callbacks share a shape, for example the two
                // (message, emoji) handlers, so swapping them would still compile but send actions
                // to the wrong view-model method.
                MessageList(
                    title,
                    members,
                    state.messages,
                    state.isLoading,
                    state.hasMoreMessages,
                    state.currentUserId,
                    state.reactions,
                    isOwner,
                    state.editingMessage,
                    state.replyToMessage,
                    state.highlightedMessageId,
                    inviteCode,
                    state.lastReadMessageId,
                    isModerator,
                    role,
                    typingUserName,
                    listState,
                    { chatViewModel.loadOlderMessages() },
                    { scope.launch { listState.animateScrollToItem(0) } },
                    { chatViewModel.replyTo(it) },
                    { chatViewModel.pinMessage(it) },
                    { chatViewModel.deleteMessage(it) },
                    { message, emoji -> chatViewModel.toggleReaction(message, emoji) },
                    { message, emoji -> chatViewModel.removeReaction(message, emoji) },
                    remember { { id: String -> actionTargetId.value = id } },
                    { message: Message ->
                        chatViewModel.startEditing(message)
                        // Starting an edit copies the message text into the shared input text, so
                        // the input bar shows it for changing.
                        messageText.value = message.text
                    },
                    { chatViewModel.copyMessage(it) },
                    { chatViewModel.forwardMessage(it) },
                    { chatViewModel.markAsRead(it) },
                    { chatViewModel.openThread(it) },
                    remember { { text: String -> errorMessage.value = text } },
                    remember(uriHandler) { { url: String -> uriHandler.openUri(url) } },
                    { chatViewModel.openAttachment(it) },
                    userNames.value,
                    userAvatars.value,
                    remember { { id: String -> reportTargetId.value = id } },
                    { userId: String ->
                        moderationViewModel.selectUser(userId)
                        // The moderation view model is told about the user first. Setting
                        // blockUserId then opens the confirmation dialog further down.
                        blockUserId.value = userId
                    },
                    Modifier.weight(1f),
                )
                // Reading messageText.value and cursorPosition.value here makes the input bar
                // recompose on every change to them. The voice, send and emoji handlers pass the
                // MutableState holders themselves, so the view model can read and write the input
                // directly.
                MessageInputBar(
                    isEditable,
                    messageText.value,
                    cursorPosition.value,
                    pinnedMessage,
                    state.attachments,
                    state.isUploading,
                    state.uploadProgress,
                    voiceRecorder,
                    isRecording.value,
                    { text: String, cursor: Int ->
                        chatViewModel.onTyping(text)
                        // The view model is notified before text and cursor are stored together.
                        // For example, typing "!" after "hi" stores "hi!" with cursor 3.
                        messageText.value = text
                        cursorPosition.value = cursor
                    },
                    { chatViewModel.onVoiceButtonClick(voiceRecorder, state, context, messageText) },
                    { chatViewModel.pickFile(context, params) },
                    { chatViewModel.takePhoto(context, params, lifecycleOwner) },
                    { params.openGallery() },
                    { chatViewModel.cancelReply() },
                    { chatViewModel.sendMessage(messageText) },
                    { emoji: String -> chatViewModel.insertEmoji(emoji, messageText, cursorPosition) },
                    { chatViewModel.cancelEditing() },
                )
            }
            // Because it is declared after the Column, the media picker covers the whole Box. It
            // also receives the messageText holder.
            AnimatedVisibility(visible = state.showMediaPicker, enter = fadeIn(), exit = fadeOut()) {
                MediaPickerPanel(state, chatViewModel, messageText)
            }
            AnimatedVisibility(visible = state.showEmojiPicker, enter = fadeIn(), exit = fadeOut()) {
                EmojiPickerPanel(chatViewModel)
            }
            // The banner is hidden while one of the pickers covers the screen.
            AnimatedVisibility(
                visible = state.showNewMessagesBanner && !state.showMediaPicker && !state.showEmojiPicker,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                NewMessagesBanner(state)
            }
        }
        // Unlike the input bar's change handler, this callback writes text and cursor without
        // calling onTyping.
        AttachmentLaunchers(
            params,
            chatViewModel,
            lifecycleOwner,
            context,
            remember {
                { text: String, cursor: Int ->
                    messageText.value = text
                    cursorPosition.value = cursor
                }
            },
        )
        // Each dialog below appears only while its trigger is non-null. Its dismiss path either
        // writes null back or asks the view model to clear that state.
        if (state.selectedMessage != null) {
            MessageActionsDialog(
                state.messageActions,
                { chatViewModel.dismissMessageActions() },
                { chatViewModel.onMessageAction(it) },
            )
        }
        if (state.profileUserId != null) {
            ProfileDialog(
                state.profile,
                state.isProfileLoading,
                state.profileError,
                { chatViewModel.closeProfile() },
            )
        }
        // The holder value is copied into a local so the null check can smart-cast;
        // MutableState.value is an interface property and cannot be smart-cast. The same pattern
        // is used for the action, report and block targets.
        val error = errorMessage.value
        if (error != null) {
            // Clearing the error removes the dialog on the next recomposition.
            ErrorDialog(error, remember { { errorMessage.value = null } })
        }
        val actionTarget = actionTargetId.value
        if (actionTarget != null) {
            UserActionDialog(
                title,
                actionTarget,
                { chatViewModel.mentionUser(it) },
                remember { { actionTargetId.value = null } },
            )
        }
        val reportTarget = reportTargetId.value
        if (reportTarget != null) {
            ReportSheet(
                reportTarget,
                reportSheetState,
                moderationViewModel,
                {
                    // The report state is reset before the target is cleared, so the next report
                    // starts from reset state.
                    moderationViewModel.resetReportState()
                    reportTargetId.value = null
                },
            )
        }
        val blockTarget = blockUserId.value
        if (blockTarget != null) {
            AlertDialog(
                onDismissRequest = remember { { blockUserId.value = null } },
                confirmButton = {
                    TextButton(onClick = {
                        moderationViewModel.blockUser(blockTarget)
                        blockUserId.value = null
                    }) {
                        // The shared blockLabel instance is invoked with TextButton's RowScope
                        // receiver as its scope argument.
                        ActionButtonContent.blockLabel(this)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { blockUserId.value = null }) {
                        ActionButtonContent.cancelLabel(this)
                    }
                },
                title = { BlockUserDialogTitle() },
                text = { BlockUserDialogText() },
            )
        }
    }
}
