/*
 * Switches the chat screen to one channel of one account. It records the selection, makes sure the
 * websocket is running and set to the channel, then replaces each per-channel observer job on the
 * view model by cancelling the old one before launching a new one. These jobs cover events,
 * connection state, pinned messages, the nsfw flag and failed sends. Calling it again for another
 * channel retargets every job.
 */
package app.chat.ui3

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import app.auth2.ChatRepositoryImpl
import app.cache.queries.MessageRowMapper
import app.cache.queries.ObservePinnedByChannelQuery
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.chat.ChatViewModel
import app.websocket.ChatWebSocketEvent
import app.websocket.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SelectChannelAction(
    private val viewModel: ChatViewModel,
    private val accountId: String,
    private val channelId: String,
    private val context: Context
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.selectedAccountId = accountId
        viewModel.lastChannelSelectedAt = System.currentTimeMillis()
        viewModel.preferences.put("selectedChannelId", channelId)
        // Runs in the view model scope without waiting, so invoke carries on before the mute state
        // is loaded.
        viewModel.viewModelScope.launch { viewModel.loadChannelMuteState(channelId) }
        val socket = viewModel.webSocketManager
        val state = socket.connectionState.value
        // The socket is started only when it is neither connected nor connecting, so a repeat
        // selection does not start it again.
        if (state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING) socket.start()
        socket.setActiveChannel(channelId)
        val channel = viewModel.eventChannel
        // Cancelling first leaves a single event collector. A new empty seen set is shared by
        // every event it handles.
        channel.job?.cancel()
        val seen = LinkedHashSet<String>()
        channel.job = channel.webSocketManager.eventFlow
            .onEach { event -> channel.handleEvent(event, seen) }
            .launchIn(channel.scope)
        viewModel.connectionStateJob?.cancel()
        viewModel.connectionStateJob = socket.connectionState
            .onEach { viewModel.connectionState = it }
            .launchIn(viewModel.viewModelScope)
        viewModel.channelNameJob?.cancel()
        // This cast throws if the repository is some other implementation.
        val repository = viewModel.chatRepository as ChatRepositoryImpl
        val queries = repository.messageCache.database.messageQueries
        // Re-emits whenever this channel's pinned rows change and maps each row list to pinned
        // messages.
        viewModel.channelNameJob = ObservePinnedByChannelQuery(queries, channelId, MessageRowMapper(2))
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> repository.toPinnedMessages(rows) }
            .onEach { pinned -> viewModel.pinnedMessages = pinned }
            .launchIn(viewModel.viewModelScope)
        viewModel.settingsJob?.cancel()
        // Only guild updates whose channelId matches this channel reach the nsfw flag.
        viewModel.settingsJob = repository.webSocketManager.eventFlow
            .filterIsInstance<ChatWebSocketEvent.GuildUpdate>()
            .filter { it.channelId == channelId }
            .map { it.channel }
            .onEach { viewModel.channelNsfw = it.nsfw }
            .launchIn(viewModel.viewModelScope)
        viewModel.failedMessageJob?.cancel()
        val jobRepository = viewModel.sendPipeline.jobRepository
        // The first emission is the current failed state, followed by live updates. Any error is
        // caught and ends the job without reaching the scope.
        viewModel.failedMessageJob = merge(
            flow { emit(jobRepository.hasFailedMessages(channelId)) },
            flow { emitAll(jobRepository.failedMessageUpdates(channelId)) }
        )
            .onEach { hasFailed -> viewModel.hasFailedMessage = hasFailed }
            .catch { }
            .launchIn(viewModel.viewModelScope)
        // Dismiss notifications posted for this channel
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only notifications whose tag equals this channel id are cancelled.
        nm.activeNotifications.forEach { if (it.tag == channelId) nm.cancel(it.tag, it.id) }
    }
}
