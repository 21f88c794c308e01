/*
 * Keeps per-channel mute state inside the profile's notification settings, fetching them from
 * ProfileRepository on every call rather than holding a local copy.
 */
package com.midedor.app.data

import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.repository.ProfileRepository

class NotificationPreferencesRepository(
    private val profileRepository: ProfileRepository
) {

    /**
     * Read-modify-write that returns the new state: a channel not yet muted is added and true is
     * returned, while a failure in either repository call becomes Result.failure and stops the
     * steps after it.
     */
    suspend fun toggleChannelMute(channelId: String): Result<Boolean> = runCatching {
        val current = profileRepository.getNotificationSettings().getOrThrow()
        val isMuted = channelId in current.mutedChannels
        val updated = if (isMuted) {
            current.copy(mutedChannels = current.mutedChannels.filter { it != channelId })
        } else {
            current.copy(mutedChannels = current.mutedChannels + channelId)
        }
        profileRepository.updateNotificationSettings(updated).getOrThrow()
        !isMuted
    }

    suspend fun isMuted(channelId: String): Boolean {
        // A failed fetch is not surfaced here; the channel is simply reported as unmuted.
        val settings = profileRepository.getNotificationSettings().getOrNull()
        return channelId in (settings?.mutedChannels ?: emptyList())
    }

    suspend fun getMutedChannels(): Set<String> {
        val settings = profileRepository.getNotificationSettings().getOrNull()
        return settings?.mutedChannels?.toSet() ?: emptySet()
    }
}
