/*
 * Wraps the profile and media APIs and keeps a single cached copy of the user profile in the local
 * database. The profile read, the profile update and consent grant each map the server's response
 * to a domain User and write it to the cache before returning it. getCached reads that row back
 * without any network call. Every public method returns its failure inside a Result instead of
 * throwing. Only getProfile retries on transient server errors.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.api.TransientServerException
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.api.dto.toDto
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ProfileRepositoryImpl(
    private val profileApi: ProfileApi,
    private val mediaApi: MediaApi,
    private val database: MidedorDatabase,
) : ProfileRepository {

    override suspend fun getProfile(): Result<User> = runCatching {
        val user = withTransientRetry { profileApi.getProfile() }.toDomain()
        persistCache(user)
        user
    }

    /**
     * Wiederholt [block] bei [TransientServerException] mit exponentiellem
     * Backoff. Der letzte Versuch läuft ungeschützt, sein Fehler geht an den
     * Aufrufer.
     */
    private suspend fun <T> withTransientRetry(
        maxAttempts: Int = 3,
        initialDelayMs: Long = 300L,
        block: suspend () -> T,
    ): T {
        // With the defaults there are three calls: the first two are guarded and followed by waits
        // of 300 ms and then 600 ms, and the third call runs unguarded. Any other exception type
        // escapes on the first attempt.
        var delayMs = initialDelayMs
        // With maxAttempts of 1 or less, repeat runs zero times and block is called exactly once
        // with no retry.
        repeat(maxAttempts - 1) {
            try {
                return block()
            } catch (e: TransientServerException) {
                delay(delayMs)
                delayMs *= 2
            }
        }
        return block()
    }

    override suspend fun updateProfile(
        name: String?,
        statusText: String?,
        avatarUrl: String?,
    ): Result<User> = runCatching {
        // This call has no retry, so a transient server error fails at once. The nulls are passed
        // to the API unchanged.
        val user = profileApi.updateProfile(name, statusText, avatarUrl).toDomain()
        persistCache(user)
        user
    }

    override suspend fun getNotificationSettings(): Result<NotificationSettings> = runCatching {
        // Notification settings are not cached, so each call here needs the network.
        profileApi.getNotificationSettings().toDomain()
    }

    override suspend fun updateNotificationSettings(settings: NotificationSettings): Result<NotificationSettings> = runCatching {
        profileApi.updateNotificationSettings(settings.toDto()).toDomain()
    }

    override suspend fun registerPushToken(token: String, platform: String): Result<Unit> = runCatching {
        profileApi.registerPushToken(token, platform)
        Unit
    }

    override suspend fun uploadAvatar(bytes: ByteArray, filename: String): Result<MediaUploadResponse> = runCatching {
        mediaApi.uploadAvatar(bytes, filename).toDomain()
    }

    override suspend fun requestDataExport(): Result<Unit> = runCatching {
        profileApi.requestDataExport()
        Unit
    }

    override suspend fun deleteAccount(): Result<Unit> = runCatching {
        profileApi.deleteAccount()
        Unit
    }

    override suspend fun getCached(): User? {
        // A stored timestamp that cannot be parsed becomes null, so one bad column does not make
        // the whole cached profile unreadable.
        return database.midedorDbQueries.getCachedProfile().executeAsOneOrNull()?.let { row ->
            User(
                id = row.id,
                name = row.name,
                email = row.email,
                phone = row.phone,
                avatarUrl = row.avatar_url,
                statusText = row.status_text,
                role = UserRole.fromString(row.role),
                verificationStatus = VerificationStatus.fromString(row.verification_status),
                feedAccess = row.feed_access != 0L,
                createdAt = row.created_at?.let { runCatching { Instant.parse(it) }.getOrNull() },
                specialCategoryConsentAt = row.special_category_consent_at
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() },
            )
        }
    }

    private suspend fun persistCache(user: User) {
        // The database write is moved off the caller's dispatcher onto Dispatchers.Default.
        withContext(Dispatchers.Default) {
            database.midedorDbQueries.saveCachedProfile(
                id = user.id,
                name = user.name,
                email = user.email,
                phone = user.phone,
                avatar_url = user.avatarUrl,
                status_text = user.statusText,
                role = user.role.name.lowercase(),
                verification_status = user.verificationStatus.name.lowercase(),
                created_at = user.createdAt?.toString(),
                cached_at = Clock.System.now().toString(),
                feed_access = if (user.feedAccess) 1L else 0L,
                special_category_consent_at = user.specialCategoryConsentAt?.toString(),
            )
        }
    }

    override suspend fun grantSpecialCategoryConsent(): Result<User> = runCatching {
        val user = profileApi.grantSpecialCategoryConsent().toDomain()
        persistCache(user)
        user
    }

    override suspend fun revokeSpecialCategoryConsent(): Result<Unit> = runCatching {
        profileApi.revokeSpecialCategoryConsent()
        // The server returns no user here, so the cached row is patched locally by clearing the
        // consent time. If nothing is cached, nothing is written.
        getCached()?.let { persistCache(it.copy(specialCategoryConsentAt = null)) }
        Unit
    }
}
