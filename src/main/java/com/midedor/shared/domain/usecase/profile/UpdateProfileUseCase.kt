/*
 * Checks and trims optional profile edits, then hands them to ProfileRepository.updateProfile and
 * returns its Result.
 */
package com.midedor.shared.domain.usecase.profile

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.ProfileRepository

class UpdateProfileUseCase(
    private val profileRepository: ProfileRepository,
) {
    suspend operator fun invoke(
        name: String? = null,
        statusText: String? = null,
        avatarUrl: String? = null,
    ): Result<User> {
        // Validate name if provided
        if (name != null && name.isBlank()) {
            // A whitespace-only name such as "  " fails here before any repository call; a null
            // name skips this check.
            return Result.failure(
                IllegalArgumentException("Name cannot be blank")
            )
        }

        // Name and status text are trimmed, so " x " becomes "x"; avatarUrl passes through as
        // given.
        return profileRepository.updateProfile(
            name = name?.trim(),
            statusText = statusText?.trim(),
            avatarUrl = avatarUrl,
        )
    }
}
