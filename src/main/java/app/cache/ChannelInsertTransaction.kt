/*
 * Writes a list of channels into the channel cache as the body of a database transaction, stamping
 * every row with one shared cachedAt value. With caseId 0 the cached set is replaced, so rows
 * whose ids are not in the list are removed first; any other caseId only inserts and leaves other
 * cached rows in place. Each channel is flattened into column values: the enum type becomes its
 * lowercase name, counts become Long, flags become 1 or 0, and the last-message fields are null
 * when there is no last message.
 */
package app.cache

import app.cache.queries.IdListBinder
import app.cache.queries.TableListenerEmitter
import app.cash.sqldelight.TransactionWithoutReturn
import com.midedor.shared.domain.model.Channel

/**
 * Implements Function1<TransactionWithoutReturn, Unit> so an instance can be passed to
 * SQLDelight's transaction call as its body; the transaction parameter itself is not used.
 */
internal class ChannelInsertTransaction(
    private val channels: List<Channel>,
    private val cache: Cache,
    private val cachedAt: String,
    private val caseId: Int
) : Function1<TransactionWithoutReturn, Unit> {

    override fun invoke(transaction: TransactionWithoutReturn) {
        when (this.caseId) {
            0 -> {
                // Replaces the cached set: channels missing from the new list are deleted before the upserts.
                val channelIds = this.channels.map { ch -> ch.id }
                // With an empty list every cached channel lies outside it, so the table is cleared
                // outright instead of building an empty placeholder list.
                if (channelIds.isEmpty()) {
                    this.cache.getQueries().clearChannels()
                } else {
                    // Builds one placeholder per id for the NOT IN clause, so three ids give "(?,
                    // ?, ?)", and the statement declares the same count of parameters.
                    val placeholders = this.cache.getQueries().createArguments(channelIds.size)
                    this.cache.getQueries().driver.execute(null, "DELETE FROM cached_channels WHERE id NOT IN $placeholders", channelIds.size, IdListBinder(channelIds, 1))
                    // The raw execute goes around the generated queries, so observers are told of
                    // the change here by hand.
                    this.cache.getQueries().notifyQueries(25656509, TableListenerEmitter(13))
                }

                // Every row gets the same cachedAt, so a whole batch carries one timestamp.
                for (channel in this.channels) {
                    this.cache.getQueries()
                        .insertChannel(
                            channel.id,
                            channel.name,
                            channel.description,
                            channel.type.name.lowercase(),
                            channel.memberCount.toLong(),
                            channel.onlineCount.toLong(),
                            channel.unreadCount.toLong(),
                            channel.lastMessage?.content,
                            channel.lastMessage?.senderName,
                            channel.lastMessage?.createdAt?.toString(),
                            if (channel.permissions.allowText) 1L else 0L,
                            if (channel.permissions.allowVoice) 1L else 0L,
                            if (channel.permissions.allowVideo) 1L else 0L,
                            if (channel.permissions.allowReactions) 1L else 0L,
                            if (channel.canSendText) 1L else 0L,
                            channel.dmCounterpartyId,
                            channel.dmCounterpartyAvatarUrl,
                            channel.avatarEmoji,
                            this.cachedAt
                        )
                }
            }

            else -> {
                // Any caseId other than 0 only inserts, so cached channels missing from the list
                // stay.
                val channelsList = this.channels
                for (channel in channelsList) {
                    this.cache.getQueries()
                        .insertChannel(
                            channel.id,
                            channel.name,
                            channel.description,
                            channel.type.name.lowercase(),
                            channel.memberCount.toLong(),
                            channel.onlineCount.toLong(),
                            channel.unreadCount.toLong(),
                            channel.lastMessage?.content,
                            channel.lastMessage?.senderName,
                            channel.lastMessage?.createdAt?.toString(),
                            if (channel.permissions.allowText) 1L else 0L,
                            if (channel.permissions.allowVoice) 1L else 0L,
                            if (channel.permissions.allowVideo) 1L else 0L,
                            if (channel.permissions.allowReactions) 1L else 0L,
                            if (channel.canSendText) 1L else 0L,
                            channel.dmCounterpartyId,
                            channel.dmCounterpartyAvatarUrl,
                            channel.avatarEmoji,
                            this.cachedAt
                        )
                }
            }
        }
    }
}
