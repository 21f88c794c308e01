/*
 * Stores a batch of incoming messages in the message cache as one transaction body, implementing
 * Function1 so it can be passed to SQLDelight's transaction call.
 */
package app.cache

import app.cash.sqldelight.TransactionWithoutReturn
import com.midedor.shared.domain.model.Message

internal class MessageBatchTransaction(
    private val messages: List<Message>,
    private val cache: ChannelStore,
    private val caseId: Int
) : Function1<TransactionWithoutReturn, Unit> {

    override fun invoke(transaction: TransactionWithoutReturn) {
        when (this.caseId) {
            0 -> {
                // For each message the user's matching recent pending copy is removed before the
                // message is inserted, so the sent row takes its place instead of appearing twice.
                for (message in this.messages) {
                    this.cache.messageCache.deleteRecentMessage(message)
                    this.cache.messageCache.insertMessage(message)
                }
            }

            else -> {
                for (message in this.messages) {
                    this.cache.messageCache.deleteRecentMessage(message)
                    this.cache.messageCache.insertMessage(message)
                }
            }
        }
    }
}
