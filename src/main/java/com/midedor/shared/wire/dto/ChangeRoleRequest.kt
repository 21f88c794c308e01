/*
 * Serializable request body holding one required role as a plain String.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChangeRoleRequest(val role: String)
