package com.midedor.app.viewmodel

import android.util.Log
import com.midedor.shared.domain.repository.ProfileRepository

internal class GrantSpecialCategoryConsentCall(
    private val repository: ProfileRepository,
    private val viewModel: AuthViewModel,
) {
    suspend operator fun invoke() {
        Log.d("AuthVM", "[CONSENT] coroutine launched")
        repository.grantSpecialCategoryConsent()
            .onSuccess { updatedUser ->
                Log.d("AuthVM", "[CONSENT] grant success, consentAt=${updatedUser.specialCategoryConsentAt}")
                // copy keeps the rest of the state; specialCategoryConsentAt takes the timestamp from
                // the returned user.
                viewModel.uiState = viewModel.uiState.copy(
                    user = updatedUser,
                    specialCategoryConsentAt = updatedUser.specialCategoryConsentAt,
                    consentStatusKnown = true,
                )
            }
            .onFailure { e ->
                Log.e("AuthVM", "[CONSENT] grant failed: ${e.message}", e)
                // A failed grant leaves consentStatusKnown untouched and only asks for a profile refresh
                // instead.
                viewModel.refreshProfileIfAuthenticated()
            }
    }
}
