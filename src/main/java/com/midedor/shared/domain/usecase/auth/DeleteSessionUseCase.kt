/*
 * Removes one session by id by delegating to AuthRepository, returning its Result unchanged.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.repository.AuthRepository

class DeleteSessionUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(sessionId: String): Result<Unit> {
        return authRepository.deleteSession(sessionId)
    }
}
