/*
 * A reusable no-argument click handler that passes the held channel's id to onChannelClick.
 */
package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.Channel

internal class ChannelClickAction10(
    private val onChannelClick: (String) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(channel.id)
    }
}
