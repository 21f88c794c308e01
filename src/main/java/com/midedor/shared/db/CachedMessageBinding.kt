/*
 * Captures one value per cached-message column. When called with a prepared statement, it passes
 * every value plus that statement to MidedorDbQueries.upsertMessageBinding and returns that call's
 * result. As a Function1 over SqlPreparedStatement, an instance can be handed to any API that
 * expects a statement binder lambda. Since its fields are read-only, repeated calls pass the same
 * values each time.
 */
package com.midedor.shared.db

import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.jvm.functions.Function1

// Binds the captured cached-message columns to a prepared statement.
public class CachedMessageBinding(
    val id: String?,
    val channel_id: String?,
    val sender_id: String?,
    val sender_name: String?,
    val sender_avatar_url: String?,
    val content: String?,
    val type: String?,
    val media_url: String?,
    val media_metadata: String?,
    val reply_to_id: String?,
    val reply_to_sender: String?,
    val reply_to_preview: String?,
    val reply_to_type: String?,
    val reply_to_media_url: String?,
    val tags: String?,
    val reactions: String?,
    val status: String?,
    val created_at: String?,
    val edited_at: String?,
    val is_deleted: Long,
    val cached_at: String?,
    val is_pinned: Long,
    val pinned_at: String?,
    val pinned_by_id: String?,
    val deleted_at: String?,
    val video_format: String?,
    val media_status: String?,
    val read_by_count: Long,
    val client_nonce: String?,
) : Function1<SqlPreparedStatement, Any?> {

    /**
     * Argument order must match the parameter order of the 29-value upsertMessageBinding overload;
     * swapping two String columns would still compile but bind them to each other's positions.
     */
    override fun invoke(statement: SqlPreparedStatement): Any? {
        return MidedorDbQueries.upsertMessageBinding(id, channel_id, sender_id, sender_name, sender_avatar_url, content, type, media_url, media_metadata, reply_to_id, reply_to_sender, reply_to_preview, reply_to_type, reply_to_media_url, tags, reactions, status, created_at, edited_at, is_deleted, cached_at, is_pinned, pinned_at, pinned_by_id, deleted_at, video_format, media_status, read_by_count, client_nonce, statement)
    }
}
