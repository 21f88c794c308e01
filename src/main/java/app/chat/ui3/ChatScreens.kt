/*
 * Builds the Compose UI of a chat room and a notification settings page, plus static byte and mesh
 * helpers. ChatRoomScreen owns the room's remembered state: picker launchers, a shared video
 * player, lifecycle forwarding, paging, read marks and scroll targets. It passes all of this down
 * to ChatRoomContent and exposes the player through composition locals. MessageOverlay and
 * MediaCaptionBar draw the input area from plain values and report user actions through lambdas.
 * The rest are stateless functions: a scroll constraint check, byte concatenation and XOR,
 * one-decimal float formatting, and a parser that turns an encoded block into a list of meshes.
 */
package app.chat.ui3

import android.net.Uri
import android.widget.Toast
import app.analytics.ErrorLogger
import app.chat.input.AttachmentPreview
import app.chat.input.ChatInputBar
import app.chat.list.MessageScrollController
import app.chat.media.MediaPickerActions
import app.chat.media.createCaptureUri
import app.chat.messages.EditPreviewContent
import app.chat.messages.ReplyPreviewContent
import app.chat.model.PendingAttachment
import app.data.ConnectionStateProvider
import app.debug.TraceComposition
import app.media.LocalVideoCircle
import app.media.LocalVideoPlayer
import app.media.PlaybackErrorListener
import app.media.VideoCache
import app.media.VideoCirclePlayback
import app.notifications.ClearStatusAfterDelay
import app.theme.AppColors
import app.theme.AppPalette
import app.theme.DisplayFontFamily
import app.theme.LocalAppColors
import app.theme.LocalChatAppearance
import app.theme.scaledTextSize
import app.ui.SettingsCard
import app.viewmodel.AuthViewModel
import app.viewmodel.ChatRoomViewModel
import app.viewmodel.MediaViewModel
import app.chat.NotificationSettingsViewModel
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleEventObserver

import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.Locale
import java.util.zip.Inflater

import kotlin.math.max
import kotlin.math.pow

import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Every screen and helper lives in the companion object, so none of them needs an instance; the
 * class body adds only the two empty overrides at its end.
 */
abstract class ChatScreens : v1.e0_2 {

    companion object {
        /**
         * Caption row for media waiting to be sent. A sendCount of zero disables both the text
         * field and the send button, so nothing can be typed or sent while the selection is empty.
         */
        @JvmStatic
        @Composable
        fun MediaCaptionBar(
            colors: AppColors,
            caption: String,
            onCaptionChange: (String) -> Unit,
            sendCount: Int,
            onSend: () -> Unit
        ) {
            val isEnabled = sendCount > 0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the field all the width left over by the 36 dp button. maxLines
                // = 4 caps how tall a long caption can grow.
                TextField(
                    value = caption,
                    onValueChange = onCaptionChange,
                    modifier = Modifier.weight(1f),
                    enabled = isEnabled,
                    placeholder = {
                        Text(
                            text = "Подпись к фото",
                            color = colors.textSecondary
                        )
                    },
                    maxLines = 4,
                    shape = RoundedCornerShape(20),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colors.background,
                        unfocusedContainerColor = colors.background,
                        disabledContainerColor = colors.background,
                        cursorColor = colors.accent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    )
                )
                // TopEnd alignment anchors the count badge to the button's upper right corner. The
                // badge's offset of 8 dp right and 4 dp up then pushes it partly outside the
                // circle.
                Box(contentAlignment = Alignment.TopEnd) {
                    // The disabled state is drawn at 0.4 alpha. clickable(enabled = isEnabled)
                    // also blocks taps, so onSend never fires when sendCount is 0.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .alpha(if (isEnabled) 1.0f else 0.4f)
                            .clip(CircleShape)
                            .background(colors.accent)
                            .clickable(enabled = isEnabled, onClick = onSend),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Отправить",
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                    // Counter badge is only shown for more than one item
                    if (sendCount > 1) {
                        Text(
                            text = sendCount.toString(),
                            modifier = Modifier
                                .offset(x = 8.dp, y = (-4).dp)
                                .clip(CircleShape)
                                .background(AppPalette.BadgeBackground)
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }

        /**
         * Stacks the input area from top to bottom: reply preview, edit preview, mention list,
         * attachment preview, then either the input bar or a disabled notice. isVisible acts as
         * the write switch: when it is false, a pending attachment is not previewed and the input
         * bar is replaced by the notice.
         */
        @JvmStatic
        @Composable
        fun MessageOverlay(
            isVisible: Boolean,
            messageText: String,
            unreadCount: Int,
            message: Message?,
            message1: Message?,
            hasMentionSuggestions: Boolean,
            mentionSuggestions: List<String>,
            menuState: PendingAttachment?,
            isEditable: Boolean,
            callbacks: (String) -> Unit,
            onSend: () -> Unit,
            onMedia: () -> Unit,
            onAttach: () -> Unit,
            onReply: () -> Unit,
            onMention: () -> Unit,
            onClear: () -> Unit,
            onTranscribe: (String) -> Unit,
            overlayState: () -> Unit
        ) {
            // slideInVertically { it } starts the preview one full own height below its place. It
            // therefore rises in while fading and sinks back out when removed.
            AnimatedVisibility(
                visible = message != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut()
            ) {
                // Content keeps composing while the exit animation runs, and by then message is
                // already null. This check lets the slide-out run over an empty box instead of
                // passing null on.
                if (message != null) {
                    ReplyPreviewContent(message, onMention)
                }
            }
            // Same pattern for message1, whose preview receives onClear.
            AnimatedVisibility(
                visible = message1 != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut()
            ) {
                if (message1 != null) {
                    EditPreviewContent(message1, onClear)
                }
            }
            // Both the flag and a non-empty list are required. A chosen entry is forwarded to
            // onTranscribe with its exact text.
            if (hasMentionSuggestions && mentionSuggestions.isNotEmpty()) {
                MentionSuggestions(mentionSuggestions, onSelect = { onTranscribe(it) })
            }
            // A pending attachment is previewed only while isVisible is true, and overlayState is
            // handed to that preview.
            if (menuState != null) {
                if (isVisible) {
                    AttachmentPreview(menuState, overlayState)
                }
            }
            if (!isVisible) {
                ChatInputDisabledNotice()
            } else {
                // The last argument tells the bar whether an attachment is pending; it is derived
                // from menuState being non-null.
                ChatInputBar(
                    messageText,
                    callbacks,
                    onSend,
                    onMedia,
                    onAttach,
                    onReply,
                    isEditable,
                    menuState != null
                )
            }
        }

        /**
         * Owns all the state of one chat room and passes it down to ChatRoomContent. The title
         * argument is handed to openChannel and is also matched against message ids to pick the
         * first-load scroll target.
         */
        @OptIn(ExperimentalMaterial3Api::class)
        @JvmStatic
        @Composable
        fun ChatRoomScreen(
            channelName: String,
            chatRoomViewModel: ChatRoomViewModel,
            navigator: () -> Unit,
            onBack: (String) -> Unit,
            authViewModel: AuthViewModel = koinViewModel(),
            title: String?
        ) {
            val connectionProvider = koinInject<ConnectionStateProvider>()
            // collectAsState without an initial value reads the StateFlow's current value, so
            // reading it recomposes when the provider emits.
            val connectionState = connectionProvider.connectionState.collectAsState()
            val context = LocalContext.current
            val mediaViewModel = koinViewModel<MediaViewModel>()
            val errorLogger = koinInject<ErrorLogger>()
            // Tags composition tracing with only the last 8 characters of the channel name;
            // takeLast returns a shorter name whole.
            TraceComposition("ChatRoom channel=" + channelName.takeLast(8))

            // Camera, gallery and file pickers
            val pickerContext = LocalContext.current
            // pendingPhotoUri holds the capture target while the camera runs; previewImageUri is
            // what the preview shows.
            var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }
            var previewImageUri by remember { mutableStateOf<Uri?>(null) }
            // The capture result is only a Boolean, so the URI stored before launch is the only
            // record of which file was written. A failed capture clears that URI and leaves any
            // current preview unchanged.
            val takePhotoLauncher = rememberLauncherForActivityResult(androidx.fragment.app.Z_2(3)) { success: Boolean ->
                if (success) previewImageUri = pendingPhotoUri else pendingPhotoUri = null
            }
            var showAttachSheet by remember { mutableStateOf(false) }
            var previewVideoUri by remember { mutableStateOf<Uri?>(null) }
            var pendingVideoUri by remember { mutableStateOf<Uri?>(null) }
            // Picked files skip the preview and go straight to sendFiles, with whatever list the
            // picker returns.
            val fileLauncher = rememberLauncherForActivityResult(g.b_2(10)) { uris: List<Uri> ->
                chatRoomViewModel.sendFiles(pickerContext, uris)
            }
            // A null result, as from a cancelled pick, leaves the current preview untouched.
            val imageLauncher = rememberLauncherForActivityResult(g.b_2(5)) { uri: Uri? ->
                if (uri != null) previewImageUri = uri
            }
            val mediaLauncher = rememberLauncherForActivityResult(androidx.fragment.app.Z_2(1)) { uri: Uri? ->
                if (uri != null) previewVideoUri = uri
            }
            // On success, the URI prepared before launch becomes the video preview; the callback
            // carries no URI of its own.
            val recordVideoLauncher = rememberLauncherForActivityResult(androidx.fragment.app.Z_2(6)) { success: Boolean ->
                if (success) previewVideoUri = pendingVideoUri
            }
            // Bundles sheet and preview state with setters and launch actions, so children can
            // open pickers and clear previews without holding the launchers. Each clear lambda
            // resets only its preview URI.
            val mediaPickers = MediaPickerActions(
                showAttachSheet,
                { showAttachSheet = it },
                previewImageUri,
                { previewImageUri = null },
                previewVideoUri,
                { previewVideoUri = null },
                {
                    val uri = createCaptureUri(pickerContext)
                    pendingPhotoUri = uri
                    takePhotoLauncher.launch(uri)
                },
                { fileLauncher.launch("*/*") },
                { imageLauncher.launch("image/*") },
                { mediaLauncher.launch("video/*") },
                {
                    // Video capture follows the same order as photo capture: create the URI,
                    // remember it, then launch.
                    val uri = createCaptureUri(pickerContext)
                    pendingVideoUri = uri
                    recordVideoLauncher.launch(uri)
                }
            )

            val lifecycleOwner = LocalLifecycleOwner.current
            // Keyed on Unit, so messages load once when the screen enters composition, not on
            // recomposition or channel change. Channel changes go through the openChannel effect
            // below.
            LaunchedEffect(Unit) {
                chatRoomViewModel.loadMessages()
            }

            // Built once per composition and kept across recompositions. The cache data source is
            // attached only when VideoCache provides a factory, and playback errors surface as a
            // short Toast through PlaybackErrorListener.
            val player: f2.n_2 = remember {
                val builder = f2.m_2(context)
                builder.b(VideoCache.loadControl())
                val dataSourceFactory = VideoCache.dataSourceFactory
                if (dataSourceFactory != null) {
                    builder.c(m2.n_2(dataSourceFactory))
                }
                val built = builder.a()
                built.a0(1)
                built.d0(0.0f)
                built.v(PlaybackErrorListener(errorLogger) { message: String ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                })
                built
            }
            // Keyed on player, so the circle playback would be recreated only with a new player
            // instance, which the Unit-less remember above never produces.
            val videoCircle = remember(player) {
                VideoCirclePlayback(player, "video_circle").also { (player as f2.B_2).m.a(it) }
            }
            // The Unit key means cleanup runs only when ChatRoomScreen leaves composition, handing
            // both the circle and the player to releasePlayback.
            DisposableEffect(Unit) {
                onDispose {
                    chatRoomViewModel.releasePlayback(videoCircle, player)
                }
            }
            // Keyed on lifecycleOwner, so a new owner removes the observer from the old lifecycle
            // before adding one to the new lifecycle. Every lifecycle event is forwarded to the
            // view model.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    chatRoomViewModel.onLifecycleEvent(event)
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            // Screen-local state is created once and passed as MutableState objects, so
            // ChatRoomContent can change it in place.
            val inputText = remember { mutableStateOf("") }
            val pendingCount = remember { mutableStateOf(0) }
            val editingMessage = remember { mutableStateOf<Message?>(null) }
            val selectedMessage = remember { mutableStateOf<Message?>(null) }
            val viewerImage = remember { mutableStateOf<String?>(null) }
            val viewerVideo = remember { mutableStateOf<String?>(null) }
            // skipPartiallyExpanded makes the sheet open fully rather than stopping at half
            // height.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            val scope = rememberCoroutineScope()

            val uiState = chatRoomViewModel.uiState
            val replyingTo = chatRoomViewModel.replyToMessage.value
            val pendingAttachment = chatRoomViewModel.pendingAttachment.value
            LocalChatAppearance.current.value
            val tagFilter = uiState.tagFilter
            val lastMessageState = remember { derivedStateOf { uiState.messages.lastOrNull() } }

            // Tag filtering is case-insensitive, with Locale.ROOT lowercasing on both sides; a
            // filter "News" keeps a message tagged "news". Without a filter the full list is used
            // as is.
            val filteredMessages = if (tagFilter != null) {
                val filter = tagFilter.lowercase(Locale.ROOT)
                uiState.messages.filter { message ->
                    message.tags.any { it.lowercase(Locale.ROOT) == filter }
                }
            } else {
                uiState.messages
            }
            // Only direct channels can be read-only: any other channel type gives canWrite = true,
            // while a direct one needs canSendDirect.
            val isDirect = uiState.channelType == ChannelType.DIRECT
            val canWrite = !isDirect || uiState.canSendDirect
            // A title from the state wins. Otherwise a fixed label is picked from the ending of
            // the channel name, with a generic fallback.
            val chatTitle = uiState.title ?: when {
                channelName.endsWith("000000000001") -> "Общий чат"
                channelName.endsWith("000000000002") -> "Практика речи"
                else -> "Чат"
            }

            // Reruns whenever channelName changes, reopening the room for the new channel with the
            // same title argument.
            LaunchedEffect(channelName) {
                chatRoomViewModel.openChannel(context, channelName, title)
            }
            // Both states are collected here and passed down as State objects.
            val sendingState = chatRoomViewModel.sendingState.collectAsState()
            val uploadState = chatRoomViewModel.uploadState.collectAsState()

            // Message list state: paging, read marks, search matches and initial scroll
            val messages = uiState.messages
            val isLoading = uiState.isLoading
            val hasMore = uiState.hasMore
            val isLoadingMore = uiState.isLoadingMore
            val lastReadMessageId = uiState.lastReadMessageId
            val currentMatchIndex = uiState.currentMatchIndex
            val matchedMessageIds = uiState.matchedMessageIds
            val loadOlder: () -> Unit = { chatRoomViewModel.loadOlderMessages() }
            val markRead: (String) -> Unit = { id -> chatRoomViewModel.markAsRead(id) }
            val listState = rememberLazyListState()
            val showScrollToBottom = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
            // Keyed on the three flags, so the derivation is rebuilt with their current values
            // while only scroll position is tracked inside. It turns true when the last visible
            // index reaches the final item: with 30 items, index 29 visible gives 29 >= 29. An
            // empty list gives 0 >= -1, so it is true there too.
            val shouldLoadMore = remember(hasMore, isLoading, isLoadingMore) {
                derivedStateOf {
                    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                    hasMore && !isLoading && !isLoadingMore &&
                        lastVisible >= listState.layoutInfo.totalItemsCount - 1
                }
            }
            // Keyed on the boolean, so loadOlder fires once per false-to-true change, not on every
            // frame while the end stays visible.
            LaunchedEffect(shouldLoadMore.value) {
                if (shouldLoadMore.value) loadOlder()
            }
            val highlightedReplyId = remember { mutableStateOf<String?>(null) }
            // Recreated per channel, so each channel starts with no id marked.
            val lastMarkedId = remember(channelName) { mutableStateOf<String?>(null) }
            // rememberUpdatedState lets the derivation below, which is remembered only per
            // channel, still read the latest filtered list after filtering or paging changes it.
            val currentFiltered = rememberUpdatedState(filteredMessages)
            val firstVisibleId = remember(channelName) {
                derivedStateOf { currentFiltered.value.getOrNull(listState.firstVisibleItemIndex)?.id }
            }
            // markRead is called only when the first visible id differs from the last id sent, so
            // staying on one message sends a single mark.
            LaunchedEffect(firstVisibleId.value, channelName) {
                val id = firstVisibleId.value
                if (id != null && id != lastMarkedId.value) {
                    lastMarkedId.value = id
                    markRead(id)
                }
            }
            // An index outside matchedMessageIds gives null and no scroll. A match hidden by the
            // tag filter is missing from filteredMessages, so indexOfFirst returns -1 and it is
            // skipped as well.
            LaunchedEffect(currentMatchIndex, matchedMessageIds) {
                val targetId = matchedMessageIds.getOrNull(currentMatchIndex)
                if (targetId != null) {
                    val index = filteredMessages.indexOfFirst { it.id == targetId }
                    if (index >= 0) listState.animateScrollToItem(index)
                }
            }
            // Per-channel flag so the initial positioning runs once per channel.
            val initialScrollDone = remember(channelName) { mutableStateOf(false) }
            // Waits until loading has finished and messages exist. When the title argument matches
            // a message id, the list jumps there without animation and highlights that message.
            // The flag is set even when nothing matched, so later pages never trigger a jump.
            LaunchedEffect(channelName, messages.size, isLoading) {
                if (!isLoading && messages.isNotEmpty() && !initialScrollDone.value) {
                    val targetIndex = title?.let { id -> filteredMessages.indexOfFirst { it.id == id } } ?: -1
                    if (targetIndex >= 0) {
                        listState.scrollToItem(targetIndex)
                        highlightedReplyId.value = title
                    }
                    initialScrollDone.value = true
                }
            }
            // After the initial positioning, every change of the last message or the count
            // animates to item 0, unless the last message is already the last read one.
            LaunchedEffect(messages.lastOrNull()?.id, messages.size, initialScrollDone.value) {
                if (initialScrollDone.value && messages.isNotEmpty() && messages.last().id != lastReadMessageId) {
                    listState.animateScrollToItem(0)
                }
            }
            val isScrolledAway = showScrollToBottom.value
            val highlightedId = highlightedReplyId.value
            // A new controller is built on each recomposition around the same listState; its
            // callback sets the highlighted id.
            val scrollController = MessageScrollController(listState, { highlightedReplyId.value = it })

            val scrollEvents = chatRoomViewModel.scrollToMessageEvents
            // Collects for as long as the screen stays composed. Each id is looked up in the
            // latest filtered list through currentFiltered, and ids not present are ignored.
            LaunchedEffect(scrollEvents) {
                scrollEvents.collect { messageId ->
                    val index = currentFiltered.value.indexOfFirst { it.id == messageId }
                    if (index >= 0) scrollController.scrollTo(index, messageId)
                }
            }

            // Descendants read the player and the circle playback from composition locals instead
            // of receiving them as parameters.
            CompositionLocalProvider(
                LocalVideoPlayer provides player,
                LocalVideoCircle provides videoCircle
            ) {
                ChatRoomContent(
                    mediaPickers,
                    chatRoomViewModel,
                    lifecycleOwner,
                    context,
                    uiState,
                    chatTitle,
                    isDirect,
                    navigator,
                    connectionProvider,
                    tagFilter,
                    channelName,
                    filteredMessages,
                    isScrolledAway,
                    highlightedId,
                    listState,
                    scrollController,
                    canWrite,
                    replyingTo,
                    pendingAttachment,
                    lastMessageState,
                    selectedMessage,
                    sendingState,
                    uploadState,
                    scope,
                    inputText,
                    editingMessage,
                    viewerImage,
                    mediaViewModel,
                    viewerVideo,
                    pendingCount,
                    connectionState,
                    sheetState
                )
            }
        }

        /**
         * With isSinglePage, draws a 40 dp spinner centred in all available space. Otherwise it
         * draws a bare 24 dp spinner meant to sit inside another layout. Both take their colour
         * from the current theme accent.
         */
        @JvmStatic
        @Composable
        fun LoadingIndicator(
            modifier: Modifier = Modifier,
            isSinglePage: Boolean = false
        ) {
            if (isSinglePage) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(40.dp),
                        color = LocalAppColors.current.accent,
                        strokeWidth = 3.dp
                    )
                }
            } else {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = LocalAppColors.current.accent,
                    strokeWidth = 2.dp
                )
            }
        }

        /**
         * Renders one clickable row per suggestion inside a bordered, shadowed card, and tapping a
         * row calls onSelect with that row's text. An empty list draws an empty card;
         * MessageOverlay checks for that before calling.
         */
        @JvmStatic
        @Composable
        fun MentionSuggestions(
            suggestions: List<String>,
            onSelect: (String) -> Unit
        ) {
            val colors = LocalAppColors.current
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                shape = RoundedCornerShape(12.dp),
                color = colors.surface,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, colors.border)
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    suggestions.forEach { mention ->
                        Text(
                            text = mention,
                            fontSize = 13.sp,
                            color = colors.accent,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onSelect(mention) }
                                .padding(horizontal = 12.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }

        /**
         * Scrollable settings page with a back button that calls navigator. Below it comes either
         * a spinner while loading or five toggle cards built from one settings snapshot, with any
         * error text underneath.
         */
        @JvmStatic
        @Composable
        fun NotificationSettingsScreen(
            viewModel: NotificationSettingsViewModel,
            navigator: () -> Unit
        ) {
            val colors = LocalAppColors.current
            val state = viewModel.state
            // Reruns on every change of the error value, including a change to null, and the
            // previous effect's coroutine is cancelled first.
            LaunchedEffect(state.error) {
                ClearStatusAfterDelay(viewModel)
            }
            // verticalScroll comes before padding, so the padding sits inside the scrolled content
            // and the 40 dp bottom gap scrolls into view with it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.background)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 20.dp, bottom = 40.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(colors.surface)
                            .clickable(onClick = navigator),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Назад",
                            modifier = Modifier.size(20.dp),
                            tint = colors.textPrimary
                        )
                    }
                    Spacer(Modifier.width(16.dp))
                    Text(
                        text = "Уведомления",
                        color = colors.textPrimary,
                        fontSize = 26.sp,
                        fontFamily = DisplayFontFamily
                    )
                }
                Spacer(Modifier.height(24.dp))
                if (state.isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = colors.accent)
                    }
                } else {
                    val settings = state.settings
                    // Computed once and passed to every section except the push card, which
                    // receives the full state and the view model instead.
                    val pushDisabled = !settings.pushEnabled
                    SettingsCard { PushNotificationToggles(settings, state, viewModel) }
                    Spacer(Modifier.height(16.dp))
                    SectionHeader("Контент и лента")
                    SettingsCard { ContentNotificationToggles(settings, pushDisabled, viewModel) }
                    Spacer(Modifier.height(16.dp))
                    SectionHeader("Чаты")
                    SettingsCard { ChatNotificationToggles(settings, pushDisabled, viewModel) }
                    Spacer(Modifier.height(16.dp))
                    SectionHeader("Практики и привычки")
                    SettingsCard { PracticeNotificationToggles(settings, pushDisabled, viewModel) }
                    Spacer(Modifier.height(16.dp))
                    SectionHeader("Консультации")
                    SettingsCard { ConsultationNotificationToggles(settings, pushDisabled, viewModel) }
                    // Shown only outside the loading branch; a null error draws nothing.
                    state.error?.let { error ->
                        Text(
                            text = error,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 4.dp),
                            color = AppPalette.ErrorText,
                            fontSize = scaledTextSize(Modifier, 16f)
                        )
                    }
                }
            }
        }

        /**
         * Uppercases with Locale.ROOT so the result does not depend on the device locale.
         */
        @JvmStatic
        @Composable
        fun SectionHeader(text: String) {
            val colors = LocalAppColors.current
            Text(
                text = text.uppercase(Locale.ROOT),
                modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
                color = colors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp
            )
        }

        /**
         * Labelled switch row: isOwner is the checked value, and isEditable both enables the
         * switch and picks the title colour. onClick receives the new checked value from the
         * Switch.
         */
        @JvmStatic
        @Composable
        fun TitleWithSubtitle(
            title: String,
            subtitle: String,
            isOwner: Boolean,
            isEditable: Boolean,
            onClick: (Boolean) -> Unit
        ) {
            val colors = LocalAppColors.current
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = if (isEditable) colors.textPrimary else colors.textSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = subtitle,
                        color = colors.textSecondary,
                        fontSize = scaledTextSize(Modifier, 2f)
                    )
                }
                Spacer(Modifier.width(12.dp))
                // When isEditable is false the Switch ignores taps, so onClick is not called.
                Switch(
                    checked = isOwner,
                    onCheckedChange = onClick,
                    enabled = isEditable,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.surface,
                        checkedTrackColor = colors.accent,
                        uncheckedThumbColor = colors.surface,
                        uncheckedTrackColor = AppPalette.SwitchTrackOff
                    )
                )
            }
        }

        /**
         * Rejects an unbounded maximum on the scroll axis. constraints is the packed Long form of
         * Constraints, and an unbounded side reports Int.MAX_VALUE. Vertical checks maxHeight, any
         * other orientation checks maxWidth, and a finite bound returns normally.
         */
        @JvmStatic
        fun checkScrollableConstraints(constraints: Long, orientation: Orientation) {
            if (orientation == Orientation.Vertical) {
                if (Constraints(constraints).maxHeight == Integer.MAX_VALUE) {
                    throw IllegalStateException("Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
                }
            } else {
                if (Constraints(constraints).maxWidth == Integer.MAX_VALUE) {
                    throw IllegalStateException("Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
                }
            }
        }

        /**
         * Works in two passes: the first sums the sizes, the second copies each array right after
         * the previous one in argument order. Calling it with no arguments returns an empty array.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun concatBytes(vararg b: ByteArray): ByteArray {
            var length = 0
            b.forEach { copy ->
                if (length > Integer.MAX_VALUE - copy.size) {
                    throw GeneralSecurityException("exceeded size limit")
                }
                length += copy.size
            }
            val res = ByteArray(length)
            var pos = 0
            b.forEach { copy ->
                System.arraycopy(copy, 0, res, pos, copy.size)
                pos += copy.size
            }
            return res
        }

        // Parses a projection box: optionally deflated ("dfl8") or raw ("raw ") data
        // holding "mesh" atoms with delta/zigzag-encoded vertex indices.
        @JvmStatic
        fun parseEncodedBlocks(x: Y1.x_2): ArrayList<r2.e_2>? {
            var parsedChunkData = x
            // A nonzero value from x.u() makes the function return null at once.
            if (x.u() != 0) {
                return null
            }
            x.H(7)
            // After x.H(7), the value from x.g() selects the path: one tag inflates into a fresh
            // buffer, another parses x in place, and anything else returns null.
            val g1 = x.g()
            if (g1 == 1684433976) {
                parsedChunkData = Y1.x_2()
                // Inflater(true) expects raw deflate data without a zlib header or checksum. end()
                // in finally frees the native inflater even if inflation throws, and a false
                // result returns null.
                val inflater = Inflater(true)
                val isOk = try {
                    Y1.F_2.D(x, parsedChunkData, inflater)
                } finally {
                    inflater.end()
                }
                if (!isOk) {
                    return null
                }
            } else if (g1 != 1918990112) {
                return null
            }
            // One bad chunk or mesh turns the whole result into null; no partial list is returned.
            var meshes: ArrayList<r2.e_2>? = ArrayList()
            var chunkStart = parsedChunkData.b
            val dataLimit = parsedChunkData.c_3
            while (chunkStart < dataLimit) {
                // The value read is the chunk size relative to chunkStart. A chunkEnd at or before
                // chunkStart, or past dataLimit, aborts. Example: chunkStart 8 and size 24 give
                // chunkEnd 32, which must not exceed dataLimit.
                val chunkEnd = parsedChunkData.g() + chunkStart
                if (chunkEnd <= chunkStart || chunkEnd > dataLimit) {
                    meshes = null
                    break
                }
                // Only chunks with the mesh tag are decoded; any other chunk is passed over up to
                // chunkEnd.
                if (parsedChunkData.g() == 1835365224) {
                    val mesh: r2.e_2? = run {
                        val sampleCount = parsedChunkData.g()
                        // Size caps bound every array: more than 10000 samples, 32000 coordinates
                        // or 128000 vertices in a sub-mesh rejects the mesh.
                        if (sampleCount > 10000) {
                            return@run null
                        }
                        val samples = FloatArray(sampleCount)
                        for (i in 0 until sampleCount) {
                            // Each sample arrives as a raw IEEE 754 bit pattern and is turned back
                            // into a Float.
                            samples[i] = Float.fromBits(parsedChunkData.g())
                        }
                        val coordinateCount = parsedChunkData.g()
                        if (coordinateCount > 32000) {
                            return@run null
                        }
                        val log2 = Math.log(2.0)
                        // The delta width must cover both signs of any index: ceil(log2(2 ×
                        // sampleCount)). With 100 samples, log2(200) ≈ 7.64, so 8 bits.
                        val sampleIndexBits = Math.ceil(Math.log(sampleCount * 2.0) / log2).toInt()
                        val data = parsedChunkData.a
                        val bits = P2.f_2(data, data.size)
                        bits.p(parsedChunkData.b * 8)
                        // Five floats per coordinate: the first three later become a vertex
                        // position and the last two its texture coordinates.
                        val coordinates = FloatArray(coordinateCount * 5)
                        // Each of the five components keeps its own previous index, so deltas run
                        // down a column across coordinates rather than along one coordinate.
                        val previousIndices = IntArray(5)
                        var outIndex = 0
                        for (coordinate in 0 until coordinateCount) {
                            for (component in 0 until 5) {
                                val previous = previousIndices[component]
                                val encoded = bits.i(sampleIndexBits)
                                // Zigzag decode, then add the delta. Encoded 4 gives 2 and encoded
                                // 5 gives -3, so a previous index of 10 with encoded 5 yields 7.
                                val index = ((encoded shr 1) xor -(encoded and 1)) + previous
                                // The range check runs before samples is indexed, so a corrupt
                                // delta rejects the mesh rather than throwing.
                                if (index >= sampleCount || index < 0) {
                                    return@run null
                                }
                                coordinates[outIndex] = samples[index]
                                previousIndices[component] = index
                                outIndex++
                            }
                        }
                        // Align to the next byte boundary
                        bits.p((bits.g() + 7) and 7.inv())
                        // Rounding a bit position up to a multiple of 8 adds 7 and clears the low
                        // three bits: 13 becomes 20 and then 16, while 16 stays 16.
                        val subMeshCount = bits.i(32)
                        // The loop fills every slot before the cast below, so no null remains when
                        // the mesh is built.
                        val subMeshes = arrayOfNulls<L2.f_2>(subMeshCount)
                        for (subMesh in 0 until subMeshCount) {
                            val textureId = bits.i(8)
                            val drawMode = bits.i(8)
                            val vertexCount = bits.i(32)
                            if (vertexCount > 128000) {
                                return@run null
                            }
                            // Same width rule as for samples, now over coordinateCount: 300
                            // coordinates give ceil(log2(600)) = 10 bits.
                            val coordinateIndexBits = Math.ceil(Math.log(coordinateCount * 2.0) / log2).toInt()
                            val vertices = FloatArray(vertexCount * 3)
                            val textureCoords = FloatArray(vertexCount * 2)
                            // The running index restarts at 0 for every sub-mesh, so the first
                            // delta of each sub-mesh is absolute.
                            var coordinateIndex = 0
                            for (vertex in 0 until vertexCount) {
                                val encoded = bits.i(coordinateIndexBits)
                                coordinateIndex = ((encoded shr 1) xor -(encoded and 1)) + coordinateIndex
                                if (coordinateIndex < 0 || coordinateIndex >= coordinateCount) {
                                    return@run null
                                }
                                // Each vertex copies components 0 to 2 of its coordinate as its
                                // position and components 3 and 4 as its texture coordinates.
                                val vertexOffset = vertex * 3
                                val coordinateOffset = coordinateIndex * 5
                                vertices[vertexOffset] = coordinates[coordinateOffset]
                                vertices[vertexOffset + 1] = coordinates[coordinateOffset + 1]
                                vertices[vertexOffset + 2] = coordinates[coordinateOffset + 2]
                                val textureOffset = vertex * 2
                                textureCoords[textureOffset] = coordinates[coordinateOffset + 3]
                                textureCoords[textureOffset + 1] = coordinates[coordinateOffset + 4]
                            }
                            subMeshes[subMesh] = L2.f_2(textureId, drawMode, vertices, textureCoords)
                        }
                        @Suppress("UNCHECKED_CAST")
                        r2.e_2(*(subMeshes as Array<L2.f_2>))
                    }
                    // A rejected mesh discards every mesh gathered so far.
                    if (mesh == null) {
                        meshes = null
                        break
                    }
                    meshes.add(mesh)
                }
                parsedChunkData.G(chunkEnd)
                // chunkStart moves to the declared chunkEnd no matter how much the decoding
                // consumed, so each chunk's start comes from the size fields alone.
                chunkStart = chunkEnd
            }
            return meshes
        }

        /**
         * Rounds to one decimal place and prints the result: precision always evaluates to 1, so
         * the multiplier is 10. NaN and the infinities are returned as words before any
         * arithmetic.
         */
        @JvmStatic
        fun formatFloat(f1: Float): String {
            if (f1.isNaN()) return "NaN"
            if (f1.isInfinite()) {
                return if (f1 < 0) "-Infinity" else "Infinity"
            }

            // Step 1: Round to `precision` decimal places
            val precision = max(1, 0)
            val multiplier = 10.0.pow(precision).toFloat()
            var value = f1 * multiplier

            // Manual rounding (simulate math.round)
            val intPart = value.toInt()
            // Rounds half up on the scaled value. 2.36 scales to 23.6, truncates to 23, and the
            // fraction 0.6 rounds up to 24, giving "2.4"; 2.34 gives 23.4 and "2.3".
            val shouldRoundUp = (value - intPart) >= 0.5f
            value = (if (shouldRoundUp) intPart + 1 else intPart) / multiplier

            // Step 2: Convert to string
            return if (precision > 0) value.toString() else value.toInt().toString()
        }

        /**
         * XORs len bytes of buffer and xy into output using relative get and put, so all three
         * positions advance by len. Each buffer needs at least len bytes remaining; otherwise
         * nothing is read or written and the call throws.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun xorInto(output: ByteBuffer, buffer: ByteBuffer, xy: ByteBuffer, len: Int) {
            if (len < 0 || buffer.remaining() < len || xy.remaining() < len || output.remaining() < len) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor "
                            + "result in out-of-bond accesses."
                )
            } else {
                for (index in 0..<len) {
                    val xor = (buffer.get().toInt() xor xy.get().toInt()).toByte()
                    output.put(xor)
                }
            }
        }

        /**
         * Returns a new array where element i is x[xOffset + i] XOR y[yOffset + i]. The bound is
         * checked as size - length < offset, which cannot wrap once length is non-negative.
         * Example: a 10-byte x with length 4 and xOffset 7 gives 6 < 7 and throws, while xOffset 6
         * passes and reads bytes 6 to 9.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun xorBytes(
            xOffset: Int,
            yOffset: Int,
            length: Int,
            x: ByteArray,
            y: ByteArray
        ): ByteArray {
            if (length < 0 || x.size - length < xOffset || y.size - length < yOffset) {
                throw IllegalArgumentException(
                    "That combination of buffers, offsets and length to xor "
                            + "result in out-of-bond accesses."
                )
            }
            val output = ByteArray(length)
            for (i in 0..<length) {
                output[i] = (x[i + xOffset].toInt() xor y[i + yOffset].toInt()).toByte()
            }
            return output
        }

        /**
         * Whole-array XOR: unequal sizes throw, otherwise it delegates with both offsets at 0 and
         * the shared length. Two empty arrays yield an empty array.
         */
        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun xorEqualLength(x: ByteArray, y: ByteArray): ByteArray {
            if(x.size != y.size){
                throw IllegalArgumentException("The lengths of x and y should match.");
            }
            return xorBytes(0, 0, x.size, x, y);
        }
    }

    /**
     * Empty implementations, so calling a() or b() has no effect.
     */
    override fun a() {
    }

    override fun b() {
    }
}
