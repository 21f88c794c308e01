/*
 * Declares the login, session and credential contract. Network operations are suspend calls that
 * return a Result, so callers check success or failure on the returned value. getStoredUser and
 * isLoggedIn instead hand back plain values.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.AuthResponse
import com.midedor.shared.domain.model.PendingCredentials
import com.midedor.shared.domain.model.Session
import com.midedor.shared.domain.model.User

interface AuthRepository {
    suspend fun login(identifier: String, password: String): Result<AuthResponse>
    suspend fun register(name: String, identifier: String): Result<AuthResponse>
    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit>
    suspend fun refresh(): Result<AuthResponse>
    suspend fun logout(): Result<Unit>
    suspend fun getSessions(): Result<List<Session>>
    suspend fun deleteSession(sessionId: String): Result<Unit>
    
    // Credentials management
    suspend fun getPendingCredentials(userId: String): Result<PendingCredentials?>
    /**
     * Takes the same userId as getPendingCredentials. That call can succeed with null, which is
     * distinct from a failed Result.
     */
    suspend fun acknowledgeCredentials(userId: String): Result<Unit>
    
    /**
     * Returns a bare nullable User, so null is the only signal that no user is available.
     */
    suspend fun getStoredUser(): User?
    suspend fun isLoggedIn(): Boolean

    /**
     * Unlike getStoredUser, this wraps the user in a Result, so a failure keeps its cause.
     */
    suspend fun refreshUserStatus(): Result<User>

    /**
     * Best-effort restore on start: re-reads the user from the server (refreshing tokens on 401).
     */
    suspend fun restoreSession(): Result<User>
}
