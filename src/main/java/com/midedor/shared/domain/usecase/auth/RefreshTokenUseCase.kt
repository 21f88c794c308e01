/*
 * Asks the auth repository for a token refresh and returns its result unchanged, taking no input.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.repository.AuthRepository

class RefreshTokenUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(): Result<AuthResponse> {
        return authRepository.refresh()
    }
}
