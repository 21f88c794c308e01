/*
 * Serializable ban request whose reason falls back to a fixed Russian text when absent.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class BanUserRequest(
    val reason: String = "Нарушение правил",
)
