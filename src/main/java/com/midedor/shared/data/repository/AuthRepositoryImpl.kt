/*
 * Implements sign-in and session handling on top of a remote auth API, a profile API, a token
 * store and a local SQL database. Login writes the tokens to token storage and a single auth row
 * to the database, and that row later supplies the stored user. Refresh rotates the tokens in
 * token storage only and rebuilds its response from that stored row. After each write to or clear
 * of token storage, the API's cached tokens are dropped so that later requests read the new
 * values. Logout ignores remote and chat failures, then clears storage and every per-user cache
 * table.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.AuthApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ChatRepository
import kotlinx.datetime.Clock

class AuthRepositoryImpl(
    private val authApi: AuthApi,
    private val profileApi: ProfileApi,
    private val tokenStorage: TokenStorage,
    private val database: MidedorDatabase,
    private val chatRepository: ChatRepository,
) : AuthRepository {

    /**
     * saveAuth is not called here, so nothing is stored and the user stays logged out after
     * registering. The empty strings only fill the AuthResponse shape.
     */
    override suspend fun register(name: String, identifier: String): Result<AuthResponse> = runCatching {
        val user = authApi.register(name, identifier).toDomain()
        // Registration returns no tokens
        AuthResponse(accessToken = "", refreshToken = "", user = user)
    }

    override suspend fun getPendingCredentials(userId: String): Result<PendingCredentials?> = runCatching {
        // The result is null both when the API returns null and when hasPendingPassword is false,
        // so callers only ever see an object whose flag is true.
        authApi.getPendingCredentials(userId)?.takeIf { it.hasPendingPassword }?.let {
            PendingCredentials(hasPendingPassword = it.hasPendingPassword)
        }
    }

    override suspend fun acknowledgeCredentials(userId: String): Result<Unit> = runCatching {
        authApi.acknowledgeCredentials(userId)
    }

    override suspend fun login(identifier: String, password: String): Result<AuthResponse> = runCatching {
        val dto = authApi.login(identifier, password)
        val response = dto.toDomain()
        // If saving throws, the Result is a failure even though the server accepted the login.
        saveAuth(response)
        response
    }

    override suspend fun refresh(): Result<AuthResponse> = runCatching {
        // A missing refresh token becomes a failed Result before any network call is made.
        val refreshToken = tokenStorage.getRefreshToken() ?: throw IllegalStateException("No refresh token")
        val tokens = authApi.refresh(refreshToken)
        // Both new tokens are saved before the stored user is read, so a missing user row still
        // leaves the rotated tokens in place while the call fails.
        tokenStorage.saveAccessToken(tokens.accessToken)
        tokenStorage.saveRefreshToken(tokens.refreshToken)
        authApi.clearCachedTokens()
        val user = getStoredUser() ?: throw IllegalStateException("No stored user")
        AuthResponse(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken, user = user)
    }

    override suspend fun logout(): Result<Unit> = runCatching {
        // Errors from the remote logout are swallowed so that the local cleanup below always runs.
        try {
            val refreshToken = tokenStorage.getRefreshToken()
            authApi.logout(refreshToken)
        } catch (e: Exception) { }
        // Close the chat session before clearing the tokens; failures are ignored
        try { chatRepository.close() } catch (e: Exception) { }
        tokenStorage.clearAll()
        authApi.clearCachedTokens()
        // The wipe includes clearAuthTokens, so getStoredUser returns null afterwards.
        wipeAllUserCache(database)
    }

    override suspend fun getSessions(): Result<List<Session>> = runCatching {
        authApi.getSessions().map { it.toDomain() }
    }

    override suspend fun deleteSession(sessionId: String): Result<Unit> = runCatching {
        authApi.deleteSession(sessionId)
    }

    override suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> = runCatching {
        authApi.changePassword(oldPassword, newPassword)
    }

    override suspend fun getStoredUser(): User? {
        // SQLDelight's executeAsOneOrNull gives null for no row and throws if more than one row
        // comes back.
        return database.midedorDbQueries.getAuthTokens().executeAsOneOrNull()?.let { row ->
            User(
                id = row.user_id,
                name = row.user_name,
                role = UserRole.fromString(row.user_role),
                verificationStatus = VerificationStatus.fromString(row.verification_status),
            )
        }
    }

    /**
     * Only checks that an access token is present. Its expiry and the server are not consulted.
     */
    override suspend fun isLoggedIn(): Boolean =
        tokenStorage.getAccessToken() != null

    override suspend fun refreshUserStatus(): Result<User> = runCatching {
        val dto = profileApi.getProfile()
        val user = dto.toDomain()
        // Update cached auth tokens with the fresh user data
        database.midedorDbQueries.getAuthTokens().executeAsOneOrNull()?.let { row ->
            database.midedorDbQueries.saveAuthTokens(
                access_token = row.access_token,
                refresh_token = row.refresh_token,
                user_id = user.id,
                user_name = user.name,
                user_role = user.role.name.lowercase(),
                verification_status = user.verificationStatus.name.lowercase(),
                updated_at = Clock.System.now().toString(),
            )
        }
        user
    }

    /**
     * Restoring a session is just a profile fetch, so it needs the network and fails with the same
     * errors.
     */
    override suspend fun restoreSession(): Result<User> = refreshUserStatus()

    private suspend fun saveAuth(authResponse: AuthResponse) {
        tokenStorage.saveAccessToken(authResponse.accessToken)
        tokenStorage.saveRefreshToken(authResponse.refreshToken)
        tokenStorage.saveUserId(authResponse.user.id)
        // This runs after the new tokens are written, so the API does not keep sending the old
        // ones.
        authApi.clearCachedTokens()

        // Also store in SQLDelight
        database.midedorDbQueries.saveAuthTokens(
            access_token = authResponse.accessToken,
            refresh_token = authResponse.refreshToken,
            user_id = authResponse.user.id,
            user_name = authResponse.user.name,
            user_role = authResponse.user.role.name.lowercase(),
            verification_status = authResponse.user.verificationStatus.name.lowercase(),
            updated_at = Clock.System.now().toString(),
        )
    }

    companion object {
        // Wipe every per-user cache table in a single transaction.
        fun wipeAllUserCache(database: MidedorDatabase) {
            val q = database.midedorDbQueries
            val jq = database.jobsQueries
            // The transaction means the tables are either all cleared or, on an error, none of
            // them are. The jobs table is cleared inside the same transaction as the other tables.
            q.transaction {
                jq.clearAllJobs()
                q.clearAllPosts()
                q.clearAllCachedMessages()
                q.clearAllChannels()
                q.clearAllPermissions()
                q.clearAllMediaBlobs()
                q.clearCachedProfile()
                q.clearAuthTokens()
            }
        }
    }
}
