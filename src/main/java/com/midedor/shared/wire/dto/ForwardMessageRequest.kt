/*
 * Serializable wrapper with one required toChannelId string; decoding fails without it.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageRequest(val toChannelId: String)
