/*
 * Runs the verification use case, applies a returned user's status with consent marked known, and
 * hands the same result back to the caller.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.User

internal class CheckAuthStateVerification(
    private val viewModel: AuthViewModel,
) {
    suspend operator fun invoke(): Result<User> {
        val result = viewModel.checkVerificationUseCase()
        result.onSuccess { freshUser ->
            viewModel.applyUserStatus(freshUser, consentKnown = true)
        }
        result.onFailure {
            // This return leaves invoke early, so the state is kept while the repository still
            // reports a login; otherwise the UI resets to a finished, signed-out auth check.
            if (viewModel.authRepository.isLoggedIn()) return result
            viewModel.uiState =
                AuthUiState(
                    isAuthCheckComplete = true,
                )
        }
        return result
    }
}
