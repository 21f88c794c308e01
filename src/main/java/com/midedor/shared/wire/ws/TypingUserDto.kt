/*
 * Serializable id and name pair; decoding needs both fields, since neither has a default.
 */
package com.midedor.shared.wire.ws

import kotlinx.serialization.Serializable

@Serializable
data class TypingUserDto(
    val id: String,
    val name: String,
)
