package com.midedor.app.viewmodel

import android.content.Context
import com.midedor.shared.domain.repository.ProfileRepository

// ── Private helpers ───────────────────────────────────────────────────────────

internal class RevokeSpecialCategoryConsentCall(
    private val repo    : ProfileRepository,
    private val model   : AuthViewModel,
    private val context : Context,
) {
    // The user is logged out whether the revocation succeeds or fails.
    suspend operator fun invoke() { val result = repo.revokeSpecialCategoryConsent()
        // Only the outcome of the revocation is checked, never its value; both branches call the
        // same logout so no result leaves the session open.
        result.onSuccess { model.logout(context) }
        result.onFailure { model.logout(context) }
    }
}
