/*
 * Serializable payload whose only field, feedAccess, defaults to null when left out.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileUpdatedEvent(
    val feedAccess: Boolean? = null,
)
