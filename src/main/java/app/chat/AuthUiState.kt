/*
 * Holds an immutable snapshot of the authentication screen's state; every field defaults to false
 * or null, so a default instance is an idle, signed-out state before any check completes.
 */
package app.chat

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User
import kotlinx.datetime.Instant

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val user: User? = null,
    val isLoggedIn: Boolean = false,
    val isPending: Boolean = false,
    val isGuest: Boolean = false,
    val canDmAdmin: Boolean = false,
    val canDmAnna: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val pendingCredentials: PendingCredentials? = null,
    val isAuthCheckComplete: Boolean = false,
    val specialCategoryConsentAt: Instant? = null,
    val consentStatusKnown: Boolean = false
)
