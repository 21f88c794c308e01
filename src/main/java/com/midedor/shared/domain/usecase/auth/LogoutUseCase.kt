/*
 * Passes logout straight to the auth repository, with no local checks.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.repository.AuthRepository

class LogoutUseCase(private val authRepository: AuthRepository) {
    suspend operator fun invoke(): Result<Unit> = authRepository.logout()
}
