/*
 * Carries one optional feedAccess flag, which is null when the field is absent from the input.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileUpdatedEvent(val feedAccess: Boolean? = null)
