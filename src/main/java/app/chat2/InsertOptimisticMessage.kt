package app.chat2

import com.midedor.shared.domain.model.Message

/**
 * Вставить оптимистичное сообщение
 */
data class InsertOptimisticMessage(val message: Message) : ChatEffect
