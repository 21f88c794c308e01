/*
 * Checks login input locally and, only if it passes, hands identifier and password to the auth
 * repository, returning its result unchanged.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.repository.AuthRepository

class LoginUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(identifier: String, password: String): Result<AuthResponse> {
        if (identifier.isBlank()) return Result.failure(IllegalArgumentException("Email or phone is required"))
        // Only length is checked, so eight spaces pass while a seven-character password fails
        // here.
        if (password.length < 8) return Result.failure(IllegalArgumentException("Password must be at least 8 characters"))
        return authRepository.login(identifier, password)
    }
}
