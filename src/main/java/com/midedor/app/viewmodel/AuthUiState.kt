package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.User
import kotlinx.datetime.Instant

/**
 * Defaults describe a signed-out state whose consent status is unknown, so
 * needsSpecialCategoryConsent stays false. A null specialCategoryConsentAt asks for consent only
 * after consentStatusKnown is set true while isLoggedIn is also true.
 */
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
    /**
     * Timestamp of the user's explicit opt-in to processing of special-category
     * data. When null AND [consentStatusKnown] is true, consent is still
     * required (see [needsSpecialCategoryConsent]).
     */
    val specialCategoryConsentAt: Instant? = null,
    /**
     * True once the current consent status has been confirmed (either
     * `specialCategoryConsentAt` set to a date, or explicitly null).
     */
    val consentStatusKnown: Boolean = false
) {
    /** True when the user must still accept the special-category consent
     *  notice. */
    val needsSpecialCategoryConsent: Boolean
        get() = isLoggedIn && consentStatusKnown && specialCategoryConsentAt == null
}
