/*
 * Checks that name and identifier are non-blank before asking the auth repository to register; no
 * password is taken here.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.repository.AuthRepository

class RegisterUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(name: String, identifier: String): Result<AuthResponse> {
        if (name.isBlank()) return Result.failure(IllegalArgumentException("Name is required"))
        // The name check runs first, so if both are blank only the name error is returned.
        if (identifier.isBlank()) return Result.failure(IllegalArgumentException("Email or phone is required"))
        
        return authRepository.register(name, identifier)
    }
}
