/*
 * Four action flags that all default to true, so an empty constructor permits everything.
 */
package com.midedor.shared.domain.model

data class ChannelPermissions(
    val allowText: Boolean = true,
    val allowVoice: Boolean = true,
    val allowVideo: Boolean = true,
    val allowReactions: Boolean = true,
)
