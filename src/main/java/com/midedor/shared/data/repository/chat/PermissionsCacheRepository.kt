/*
 * Caches, for each channel and user pair, whether that user may send text. The flag is stored as
 * 1L/0L with its write time in cached_at, and reads turn it back into a Boolean.
 */
package com.midedor.shared.data.repository.chat

import com.midedor.shared.db.MidedorDatabase
import kotlinx.datetime.Clock

class PermissionsCacheRepository(
    private val database: MidedorDatabase,
) {
    fun cachePermission(channelId: String, userId: String, canSendText: Boolean) {
        database.midedorDbQueries.upsertPermission(
            channel_id = channelId,
            user_id = userId,
            can_send_text = if (canSendText) 1L else 0L,
            cached_at = Clock.System.now().toString(),
        )
    }

    /**
     * Null means no row exists for the pair; any stored value other than 1L reads as false.
     */
    fun cachedCanSendText(channelId: String, userId: String): Boolean? =
        database.midedorDbQueries.selectPermission(channelId, userId)
            .executeAsOneOrNull()?.let { it == 1L }

    fun invalidate(channelId: String, userId: String) {
        database.midedorDbQueries.deletePermission(channelId, userId)
    }
}
