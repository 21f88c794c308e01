/*
 * Action that carries a list of pinned messages as a ChatAction.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class PinnedMessagesUpdated(val pinned: List<Message>) : ChatAction
