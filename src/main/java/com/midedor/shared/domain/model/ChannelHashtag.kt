/*
 * Channel-scoped hashtag; the class does not tie the nullable pinOrder to isPinned.
 */
package com.midedor.shared.domain.model

data class ChannelHashtag(
    val id: String,
    val channelId: String,
    val label: String,
    val isPinned: Boolean,
    val pinOrder: Int?
)
