/*
 * Implements UserSource on top of a profile API, a chunked media upload service and a local
 * database. Profile reads and updates go to the server, are mapped to the domain User and then
 * written through saveUser into a cache row that getCachedUser reads back without network access.
 * Each API-backed method wraps its work in runCatching, so exceptions reach callers as a failed
 * Result rather than being thrown. fetchUserWithRetry adds retries on RetryException through
 * retryWithBackoff before the same cache write.
 */
package app.auth2

import app.api.ChunkedUploadService
import app.api.ProfileApi
import app.cache2.AppDatabase
import app.repository.UserSource
import app.api.RetryException
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.api.dto.toDto
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Instant

class UserRepository(
    private val profileApi: ProfileApi,
    private val mediaApi: ChunkedUploadService,
    private val database: AppDatabase,
) : UserSource {

    override suspend fun fetchUser(): Result<User> = runCatching {
        val dto = profileApi.getProfile()
        val user = dto.toDomain()
        saveUser(user)
        user
    }

    /**
     * Works only from the local row, so it returns null until saveUser has stored a user.
     */
    override fun getCachedUser(): User? {
        val cached = database.userQueries.selectCurrent().executeAsOneOrNull()
            ?: return null

        return User(
            id = cached.profileId,
            name = cached.name,
            email = cached.email,
            phone = cached.phone,
            avatarUrl = cached.avatarUrl,
            statusText = cached.statusText,
            role = UserRole.fromString(cached.role),
            verificationStatus = VerificationStatus.fromString(
                cached.verificationStatus,
            ),
            feedAccess = cached.feedAccess != 0L,
            createdAt = cached.createdAt?.let {
                // A stored timestamp that Instant.parse rejects becomes null instead of failing
                // the whole read.
                kotlin.runCatching { Instant.parse(it) }.getOrNull()
            },
            specialCategoryConsentAt = cached.specialCategoryConsentAt?.let {
                kotlin.runCatching { Instant.parse(it) }.getOrNull()
            },
        )
    }

    override suspend fun updateProfile(
        name: String,
        email: String,
        phone: String,
    ): Result<User> = runCatching {
        val dto = profileApi.updateProfile(name, email, phone)
        val user = dto.toDomain()
        saveUser(user)
        user
    }

    /**
     * The uploaded media is mapped to its domain form but not written to the user cache.
     */
    override suspend fun uploadAvatar(bytes: ByteArray, fileName: String) = runCatching {
        // No progress callback is passed for avatar uploads.
        val progress = null as ((Float) -> Unit)?
        mediaApi.uploadMedia(
            uploadUrl = "/api/v1/media/upload/avatar",
            bytes = bytes,
            fileName = fileName,
            contentType = getImageMimeType(fileName),
            onProgress = progress,
        ).toDomain()
    }

    override suspend fun deleteProfile(): Result<Unit> = runCatching {
        profileApi.deleteAccount()
    }

    /**
     * Loads notification settings from the server; nothing here touches the local cache.
     */
    override suspend fun fetchProfile(): Result<NotificationSettings> = runCatching {
        profileApi.getNotificationSettings().toDomain()
    }

    override suspend fun exportData(): Result<Unit> = runCatching {
        profileApi.exportData()
    }

    override suspend fun revokeSpecialCategoryConsent(): Result<Unit> = runCatching {
        profileApi.revokeSpecialCategoryConsent()
    }

    override suspend fun updateNotificationSettings(
        settings: NotificationSettings,
    ): Result<NotificationSettings> = runCatching {
        profileApi.updateNotificationSettings(settings.toDto()).toDomain()
    }

    suspend fun saveUser(user: User) = withContext(Dispatchers.IO) {
        // Upserting with the fixed id "current" overwrites the same row on every save.
        // reVerificationDueAt and declarationVersionIds are cleared to null each time. Role and
        // status are stored as lowercase enum names, and feedAccess as 1 or 0.
        database.userQueries.upsert(
            id = "current",
            profileId = user.id,
            name = user.name,
            email = user.email,
            phone = user.phone,
            avatarUrl = user.avatarUrl,
            statusText = user.statusText,
            role = user.role.name.lowercase(),
            verificationStatus = user.verificationStatus.name.lowercase(),
            reVerificationDueAt = null,
            declarationVersionIds = null,
            createdAt = user.createdAt?.toString(),
            specialCategoryConsentAt = user.specialCategoryConsentAt?.toString(),
            feedAccess = if (user.feedAccess) 1L else 0L,
            updatedAt = System.currentTimeMillis(),
        )
    }

    suspend fun fetchUserWithRetry(): Result<User> = runCatching {
        // With times 3 and 300 ms, up to two RetryException failures are absorbed, waiting 300 ms
        // and then 600 ms. A third failure propagates into the Result.
        val dto = retryWithBackoff(times = 3, initialDelayMs = 300) {
            profileApi.getProfile()
        }
        val user = dto.toDomain()
        saveUser(user)
        user
    }

    // Retries on RetryException with a doubling delay; the last attempt is not caught.
    suspend fun <T> retryWithBackoff(
        times: Int,
        initialDelayMs: Long,
        block: suspend () -> T,
    ): T {
        var delay = initialDelayMs
        // For times of 1 or less this loop runs zero times, so block is called once with no retry.
        // Exceptions other than RetryException escape on the first attempt.
        repeat(times - 1) {
            try {
                return block()
            } catch (e: RetryException) {
                kotlinx.coroutines.delay(delay)
                delay *= 2
            }
        }
        return block()
    }
}
