package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Body for reacting to a message; the emoji defaults to a heart. */
@Serializable
data class ReactionRequest(val emoji: String = "❤️")
