/*
 * Holds one emoji's reaction count, whether it is marked as own (false by default), and a list of
 * users that is empty by default.
 */
package com.midedor.app.ui.chat

data class ReactionUiModel(
    val emoji: String,
    val count: Int,
    val isOwn: Boolean = false,
    val users: List<String> = emptyList()
)
