package com.midedor.shared.chat.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Тонкая обёртка вокруг чистого [ChatReducer]. Вся логика — в редьюсере;
 * стор лишь хранит текущий [state], применяет к нему reduce и эмитит side effects в канал.
 */
class ChatStore(
    initial: ChatState = ChatState(),
    scope: CoroutineScope,
) {
    /**
     * Holds the reducer's latest result; outside code sees only the read-only view below.
     */
    private val _state = MutableStateFlow(initial)
    /** Единственный источник состояния экрана для UI. */
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /**
     * With unlimited capacity, trySend never fails for lack of space, so effects wait until a
     * collector attaches.
     */
    private val _effects = Channel<ChatEffect>(Channel.UNLIMITED)
    /** Одноразовые команды платформе; каждый эффект доставляется одному коллектору один раз. */
    val effects: Flow<ChatEffect> = _effects.receiveAsFlow()

    /**
     * Применяет [action] к [state] чистым редьюсером и отправляет полученные эффекты
     * в канал в порядке их появления.
     */
    fun dispatch(action: ChatAction) {
        val (newState, effects) = ChatReducer.reduce(_state.value, action)
        // State is written before effects are sent, so a collector reacting to an effect already
        // sees the new state.
        _state.value = newState
        effects.forEach { _effects.trySend(it) }
    }

    /** Закрывает канал эффектов, чтобы коллектор штатно завершился. */
    fun close() {
        _effects.close()
    }
}
