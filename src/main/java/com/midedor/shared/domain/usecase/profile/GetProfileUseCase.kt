/*
 * Fetches the profile as a User by delegating to ProfileRepository.getProfile and returning its
 * Result unchanged.
 */
package com.midedor.shared.domain.usecase.profile

import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.repository.ProfileRepository

class GetProfileUseCase(
    private val profileRepository: ProfileRepository,
) {
    suspend operator fun invoke(): Result<User> {
        return profileRepository.getProfile()
    }
}
