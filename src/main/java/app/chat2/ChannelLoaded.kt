package app.chat2

import com.midedor.shared.domain.model.ChannelType

/**
 * Канал загружен
 */
data class ChannelLoaded(
    val name: String,
    val type: ChannelType,
    val canSendText: Boolean,
    val unreadCount: Int,
    val isMuted: Boolean = false
) : ChatAction
