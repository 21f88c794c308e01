/*
 * Fetches the list of sessions from AuthRepository in one call, passing its Result through
 * unchanged.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.repository.AuthRepository

class GetSessionsUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(): Result<List<Session>> {
        return authRepository.getSessions()
    }
}
