/*
 * Backs a chat screen by building one ChatState, whose data is a StateFlow of ChatData and whose
 * events come from an unlimited channel, and handing it to controllers for media and camera,
 * sending, typing, photo picking, history and reactions. Property initializers and init blocks run
 * top to bottom, so chatState must exist before the controllers that take it, and the observers in
 * the second init block see every property declared above them. The public methods only launch
 * controller tasks or dispatch to ChatState, while onCleared tears down jobs, callbacks, the
 * camera, the websocket and the event channel.
 */
package app.chat

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    getMessagesUseCase: GetMessagesUseCase,
    sendMessageUseCase: SendMessageUseCase,
    observeMessagesUseCase: ObserveMessagesUseCase,
    val chatRepository: ChatRepository,
    val webSocketManager: WebSocketManager,
    mediaApi: ChunkedUploadService,
    val authRepository: AuthRepository,
    val profileRepository: UserSource,
    val channelReadBus: InitChunkedRequest,
    notificationPreferencesRepository: NotificationPreferencesRepository,
    val jobManager: JobManager,
    val sendPipeline: JobRepositoryHolder,
    mediaPurgedBus: ChatEventHolder
) : ViewModel() {

    /**
     * Created empty here rather than supplied by a ViewModel factory; the same instance is shared
     * with typingController and historyLoader, so it must be declared before them.
     */
    val savedStateHandle = SavedStateHandle()

    /**
     * data exposes mutableData as read-only, so collectors of data cannot write through it.
     */
    val chatState = ChatState().also { state ->
        state.mutableData = MutableStateFlow(
            ChatData(
                null, null, ChannelType.PUBLIC, true, emptyList(), emptyList(), null, false, false, false,
                null, false, 0, emptyList(), null, UserRole.USER, "", null, null, null,
                null, null, null, null, null, emptyList(), false, false, "", emptyList(),
                -1, 0, null, emptyList(), null, emptyList(), 0, false, null, emptyList(),
                false, null, false, false
            )
        )
        state.data = state.mutableData.asStateFlow()
        // UNLIMITED capacity means sends never suspend or drop while the channel is open, and
        // receiveAsFlow gives each event to just one collector rather than broadcasting it.
        state.eventChannel = Channel(Channel.UNLIMITED)
        state.events = state.eventChannel.receiveAsFlow()
    }

    /**
     * Receives viewModelScope, and its error, result and state callbacks each hold a reference to
     * this view model.
     */
    val mediaController = MediaController(chatState, mediaApi, viewModelScope).also {
        it.onError = ChatCallback(this, 0)
        it.onResult = ChatResultCallback(this, 0)
        it.onStateChanged = ChatStateCallback(this, 0)
    }
    val messageSender = MessageSender(chatState, chatRepository, UiStateProvider(this), ViewModelAction(5, this), sendPipeline)
    val typingController = TypingController(chatState, viewModelScope, savedStateHandle).also {
        it.onTypingChanged = ChatStateCallback(this, 1)
    }
    val photoPicker = PhotoPickerController(mediaController).also {
        it.onSelected = ChatCallback(this, 1)
    }
    val historyLoader = HistoryLoader(chatState, savedStateHandle)
    val reactionStore = ReactionStore(webSocketManager, chatState, viewModelScope)

    var uiState: ChatRoomUiState by mutableStateOf(
        ChatRoomUiState(
            null, ChannelType.PUBLIC, true, emptyList(), emptyList(), false, false, null, null, false,
            emptyList(), false, false, 0L, false, 0f, null, ConnectionState.DISCONNECTED, 0, null,
            null, null, UserRole.USER, false, "", emptyList(), emptySet(), -1, 0, null,
            emptyList(), false, null, null, emptyList(), emptyList(), false, null, emptyList(), false,
            false, 0, null
        )
    )
    val replyState = mutableStateOf<Message?>(null)
    val errorState = mutableStateOf<String?>(null)

    init {
        savedStateHandle.b("selectedChannelId")
        savedStateHandle.b("replyToMessageId")
    }

    val cameraFlow = mediaController.cameraFlow
    /**
     * With no replay and one extra buffer slot, a tryEmit succeeds while that slot is free, and
     * events emitted while nobody is subscribed are dropped.
     */
    val eventsFlow = MutableSharedFlow<MessageEvent>(extraBufferCapacity = 1)
    val eventsFlow_Out: SharedFlow<MessageEvent> = eventsFlow
    val replyTarget = MutableStateFlow<String?>(null)
    /**
     * ConcurrentHashMap lets several coroutines touch pending messages at once, and it rejects
     * null keys and values.
     */
    val pendingMessages: ConcurrentHashMap<String, Message> = ConcurrentHashMap()
    val draftMessages = MutableStateFlow<Map<String, Message>>(emptyMap())
    val draftMessages_Out: StateFlow<Map<String, Message>> = draftMessages.asStateFlow()
    val unreadCounts =
        MutableStateFlow<Map<String, Int>>(emptyMap())
    val unreadCounts_Out: StateFlow<Map<String, Int>> = unreadCounts.asStateFlow()
    var cachedMessages: List<Any> = emptyList()
    var cachedChannels: List<Any> = emptyList()
    var lastScrollIndex = -1
    var cachedMembers: List<Any> = emptyList()
    var selectedIds: Set<Any> = emptySet()
    val debounceMillis = 2000L

    var loadJob: Job? = null
    var markReadJob: Job? = null
    var searchJob: Job? = null
    var reconnectJob: Job? = null
    var draftTimestamp: Long = 0
    var debounceJob: Job? = null
    var appContext: Context? = null
    var currentChannelId: String? = null

    /**
     * Runs after every property above is set; each collector is tied to viewModelScope and stops
     * when the view model is cleared.
     */
    init {
        // Слушаем изменения в ChatState
        chatState.data.onEach(ChatDataObserver(this)).launchIn(viewModelScope)

        // Слушаем поток событий ChatState
        chatState.events.onEach(ChatEventObserver(this)).launchIn(viewModelScope)

        mediaPurgedBus.purged.onEach(MediaPurgedObserver(this)).launchIn(viewModelScope)
    }

    /**
     * The selection is stored before the callback runs, so the callback can read it from
     * photoPicker; after onCleared, onSelected is null and nothing is invoked.
     */
    fun onPhotoPicked(uri: Uri) {
        val selection = PhotoSelection(uri, null)
        photoPicker.selection = selection
        photoPicker.onSelected?.invoke(selection)
    }

    /**
     * Returns at once; the upload runs as a coroutine in mediaController's scope.
     */
    fun onMediaPicked(ctx: Context, uri: Uri) {
        mediaController.scope.launch(block = UploadMediaTask(mediaController, ctx, uri))
    }

    /**
     * Without a camera session it reports the not-ready message through onError and binds nothing;
     * otherwise binding runs asynchronously with the given lifecycle owner.
     */
    fun bindCamera(lo: LifecycleOwner) {
        val cameraSession = mediaController.cameraSession
        if (cameraSession == null) {
            mediaController.onError?.invoke("Камера не готова.")
        } else {
            mediaController.scope.launch(block = BindCameraTask(cameraSession, lo, mediaController))
        }
    }

    /**
     * Keeps only the application context, which outlives activities, while mediaController
     * receives the context exactly as passed in.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        mediaController.attachContext(context)
    }

    /**
     * Ids are compared as strings, so an id of 42 matches "42". A loaded message is scrolled to
     * directly; otherwise, with channel "c1", replyTarget becomes "42" and JumpToMessage("c1",
     * "42") is dispatched, and with no channel nothing happens.
     */
    fun scrollToMessage(id: String) {
        // пробуем найти в текущем списке
        if (uiState.messages.any { it.id.toString() == id }) {
            viewModelScope.launch(block = ScrollToMessageTask(this, id))
            return
        }
        val channelId = chatState.data.value.channelId ?: return
        // иначе просим ChatState перейти к сообщению
        replyTarget.value = id
        chatState.dispatch(JumpToMessage(channelId, id))
    }

    /**
     * Typing and photo callbacks are nulled so that late work from those controllers finds nothing
     * to invoke; the camera is stopped before unbinding, and unbind errors are swallowed so the
     * rest of teardown still runs.
     */
    override fun onCleared() {
        super.onCleared()
        debounceJob?.cancel()
        debounceJob = null
        typingController.typingJob?.cancel()
        typingController.onTypingChanged = null
        photoPicker.selection = null
        photoPicker.onSelected = null
        mediaController.previewHandle?.b()
        val cameraSession = mediaController.cameraSession
        if (cameraSession != null) {
            cameraSession.stop()
            try {
                cameraSession.cameraProvider?.unbindAll()
            } catch (e: Exception) {
                // ошибки при отвязке камеры игнорируются
            }
            cameraSession.preview = null
            cameraSession.imageCapture = null
            cameraSession.cameraProvider = null
            cameraSession.camera = null
            cameraSession.lifecycleOwner = null
            cameraSession.isBound = false
        }
        reactionStore.job?.cancel()
        reactionStore.job = null
        webSocketManager.disconnect()
        // Closing ends the events flow for its collector, and any later send to the channel fails.
        chatState.eventChannel.close()
    }
}
