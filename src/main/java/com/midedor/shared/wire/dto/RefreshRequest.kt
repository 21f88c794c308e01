package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/** Body for refresh. */
@Serializable
data class RefreshRequest(val refreshToken: String)
