/*
 * Binds every column of one cached message row to a prepared statement, in a fixed order of 29
 * positions matching the column list the message queries use.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds one message's values; its fields never change, so invoking it again binds the same row
 * again.
 */
class MessageRowBinder(
    private val id: String,
    private val channelId: String,
    private val senderId: String,
    private val senderName: String,
    private val senderAvatarUrl: String?,
    private val content: String?,
    private val type: String,
    private val mediaUrl: String?,
    private val mediaMetadata: String?,
    private val replyToId: String?,
    private val replyToSender: String?,
    private val replyToPreview: String?,
    private val replyToType: String?,
    private val replyToMediaUrl: String?,
    private val tags: String?,
    private val reactions: String?,
    private val status: String,
    private val createdAt: String,
    private val editedAt: String?,
    private val isDeleted: Long,
    private val cachedAt: String,
    private val isPinned: Long,
    private val pinnedAt: String?,
    private val pinnedById: String?,
    private val deletedAt: String?,
    private val videoFormat: String?,
    private val mediaStatus: String?,
    private val readByCount: Long,
    private val clientNonce: String?,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        // Indices run from 0, and this order must match the statement's placeholder order, or
        // values land in the wrong columns.
        statement.bindString(0, id)
        statement.bindString(1, channelId)
        statement.bindString(2, senderId)
        statement.bindString(3, senderName)
        // Nullable fields go through bindString as they are, so a null becomes SQL NULL in that
        // column.
        statement.bindString(4, senderAvatarUrl)
        statement.bindString(5, content)
        statement.bindString(6, type)
        statement.bindString(7, mediaUrl)
        statement.bindString(8, mediaMetadata)
        statement.bindString(9, replyToId)
        statement.bindString(10, replyToSender)
        statement.bindString(11, replyToPreview)
        statement.bindString(12, replyToType)
        statement.bindString(13, replyToMediaUrl)
        statement.bindString(14, tags)
        statement.bindString(15, reactions)
        statement.bindString(16, status)
        statement.bindString(17, createdAt)
        statement.bindString(18, editedAt)
        // isDeleted, isPinned and readByCount are the three Long fields, bound with bindLong at
        // 19, 21 and 27.
        statement.bindLong(19, isDeleted)
        statement.bindString(20, cachedAt)
        statement.bindLong(21, isPinned)
        statement.bindString(22, pinnedAt)
        statement.bindString(23, pinnedById)
        statement.bindString(24, deletedAt)
        statement.bindString(25, videoFormat)
        statement.bindString(26, mediaStatus)
        statement.bindLong(27, readByCount)
        // Index 28 is the last one, so the statement needs 29 placeholders.
        statement.bindString(28, clientNonce)
    }
}
