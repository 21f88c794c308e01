/*
 * Loads up to 50 messages before beforeId into messages, with isLoading true during the call. A
 * caught Exception leaves messages unchanged and sets a fixed error text, and isLoading resets
 * either way.
 */
package app.chat.messages

import app.api.ChatApi
import com.midedor.shared.domain.model.Message

/** Загрузка страницы сообщений (до 50 штук перед beforeId). */
suspend fun fetchMessagesSuspend(repository: ChatApi, chatId: String, beforeId: String, isLoading: W.e0_2<Boolean>, errorMessage: W.e0_2<String?>, messages: W.e0_2<List<Message>?>) {
    isLoading.value = true
    errorMessage.value = null
    try {
        val result = repository.getMessages(chatId = chatId, limit = 50, before = beforeId)
        messages.value = result.data
    } catch (e: Exception) {
        errorMessage.value = "Не удалось загрузить сообщения"
    }
    isLoading.value = false
}
