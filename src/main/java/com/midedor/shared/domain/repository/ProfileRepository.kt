/*
 * Declares profile reads and updates, settings, push registration, avatar upload, consent and
 * account-level requests. Each call except getCached returns a Result.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.User

interface ProfileRepository {

    suspend fun getProfile(): Result<User>
    /**
     * Every argument defaults to null, so a call can name only the fields it passes. The updated
     * User comes back.
     */
    suspend fun updateProfile(name: String? = null, statusText: String? = null, avatarUrl: String? = null): Result<User>

    /**
     * Returns a nullable User without a Result.
     */
    suspend fun getCached(): User?
    suspend fun requestDataExport(): Result<Unit>
    suspend fun deleteAccount(): Result<Unit>

    suspend fun getNotificationSettings(): Result<NotificationSettings>
    /**
     * The Result holds a NotificationSettings value, so callers can use what comes back rather
     * than their input.
     */
    suspend fun updateNotificationSettings(settings: NotificationSettings): Result<NotificationSettings>

    suspend fun registerPushToken(token: String, platform: String): Result<Unit>

    suspend fun uploadAvatar(bytes: ByteArray, filename: String): Result<MediaUploadResponse>

    /**
     * Granting yields a User, while revoking yields only Unit.
     */
    suspend fun grantSpecialCategoryConsent(): Result<User>
    suspend fun revokeSpecialCategoryConsent(): Result<Unit>
}
