/*
 * Serializable wrapper with one required content string; decoding fails without it.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(val content: String)
