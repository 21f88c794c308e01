package app.chat.messages

import com.midedor.shared.domain.model.Message

/** Скролл к сообщению, id которого стоит в списке под указанным индексом. */
suspend fun scrollToMessageSuspend(index: Int, ids: List<String>, messages: List<Message>, listState: D.F_2) {
    // A negative index or empty ids ends the call without touching listState.
    if (index < 0) return
    if (ids.isEmpty()) return
    // The position is looked up in messages, because the list has date separators and so differs
    // from ids.
    val newIndex = MessagePositionUtil.indexOfMessage(targetId = ids[index], messages = messages)
    if (newIndex >= 0) {
        listState.f(newIndex)
    }
}
