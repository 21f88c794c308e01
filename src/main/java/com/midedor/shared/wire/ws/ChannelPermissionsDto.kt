/*
 * Serializable channel permission flags; fields absent from input decode to defaults that allow
 * text, voice and reactions but not video.
 */
package com.midedor.shared.wire.ws

import kotlinx.serialization.Serializable

@Serializable
data class ChannelPermissionsDto(
    val canSendText: Boolean = true,
    val canSendVoice: Boolean = true,
    val canSendVideo: Boolean = false,
    val canReact: Boolean = true,
    val isMuted: Boolean = false,
    val isMember: Boolean = true,
)
