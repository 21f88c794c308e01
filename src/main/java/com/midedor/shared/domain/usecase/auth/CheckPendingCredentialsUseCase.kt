package com.midedor.shared.domain.usecase.auth

import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Checks whether pending credentials exist for a user.
 *
 * Behaviour:
 * - [invoke] is a one-shot fetch.
 * - [poll] re-fetches every [intervalMs] (default 10 s) until credentials
 *   exist.
 * - [acknowledge] marks the credentials as acknowledged in the repository.
 */
class CheckPendingCredentialsUseCase(
    private val authRepository: AuthRepository
) {
    /**
     * Success holding null means no credentials are pending yet; failure is passed through
     * unchanged.
     */
    suspend operator fun invoke(userId: String): Result<PendingCredentials?> {
        return authRepository.getPendingCredentials(userId)
    }

    /**
     * Emits non-null [PendingCredentials] once they become available, then
     * stops.
     */
    fun poll(userId: String, intervalMs: Long = 10_000L): Flow<PendingCredentials> = flow {
        // Wait one interval before the first check.
        delay(intervalMs)
        // No attempt limit: while credentials stay absent, only cancelling the collector ends this
        // loop.
        while (true) {
            val result = authRepository.getPendingCredentials(userId)
            val credentials = result.getOrNull()
            // A failed fetch and a null result are treated alike; errors are never emitted, and
            // polling continues.
            if (result.isSuccess && credentials != null) {
                emit(credentials)
                break
            }
            delay(intervalMs)
        }
    }

    /** Marks the user's pending credentials as acknowledged. */
    suspend fun acknowledge(userId: String): Result<Unit> =
        authRepository.acknowledgeCredentials(userId)
}
