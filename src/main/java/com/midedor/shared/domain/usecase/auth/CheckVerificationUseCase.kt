/*
 * Refreshes the user's status once through invoke, or through poll, which emits every successfully
 * refreshed User and completes after emitting the first one that is no longer PENDING; failed
 * refreshes emit nothing and are retried after another interval.
 */
package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CheckVerificationUseCase(
    private val authRepository: AuthRepository
) {
    suspend operator fun invoke(): Result<User> {
        return authRepository.refreshUserStatus()
    }

    fun poll(intervalMs: Long = 10_000L): Flow<User> = flow {
        // Wait one interval before the first check.
        delay(intervalMs)
        while (true) {
            val result = authRepository.refreshUserStatus()
            if (result.isSuccess) {
                // Cannot throw here, since isSuccess was checked just above.
                val user = result.getOrThrow()
                emit(user)
                // Stop polling when no longer PENDING
                if (user.verificationStatus != VerificationStatus.PENDING) {
                    break
                }
            }
            delay(intervalMs)
        }
    }
}
