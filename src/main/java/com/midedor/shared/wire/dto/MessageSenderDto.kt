/*
 * kotlinx.serialization model with an id and name; avatarUrl and role decode as null when omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageSenderDto(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String? = null,
)
