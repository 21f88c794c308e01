/*
 * Handles a Ktor bearer refresh request after a rejected response. A WWW-Authenticate reason that
 * demands logout ends the session at once. Otherwise, recent refresh rejections, kept as
 * timestamps in pendingRequests under the cookies mutex, must stay below ten before the stored
 * refresh token goes to AuthApi. Success saves and returns the new pair and empties the list.
 */
package app.api

import app.filters.TimestampPredicate
import com.midedor.shared.domain.model.AuthFailureReason
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import app.evrovia.NetworkDiagnostics

class TokenRefresher(private val provider: ApiClient) {
    suspend fun refresh(p: RefreshTokensParams): BearerTokens? {
        // A missing header becomes an empty string, so the parser always receives a value.
        val hdr = p.response.headers[HttpHeaders.WWWAuthenticate] ?: ""
        val reason = AuthFailureReason.fromWwwAuthenticate(hdr)

        // Logout reasons skip refreshing: storage is cleared and the callback, if set, receives
        // the parsed reason.
        if (reason.shouldLogout) {
            if (NetworkDiagnostics.isEnabled()) {
                NetworkDiagnostics.emit("auth.cleared reason=www_auth_${reason}")
            }
            provider.tokenStorage.clear()
            provider.callback?.invoke(reason)
            return null
        }

        provider.cookies.withLock {
            val now = Clock.System.now().toEpochMilliseconds()
            provider.pendingRequests.removeAll(TimestampPredicate(now, 1))
            // Ten or more kept rejections end the session as TokenInvalid with no refresh call;
            // with nine, the refresh still runs.
            if (provider.pendingRequests.size >= 10) {
                if (NetworkDiagnostics.isEnabled()) {
                    NetworkDiagnostics.emit("auth.refresh definitive_fail reason=rejection_threshold count=${provider.pendingRequests.size}")
                    NetworkDiagnostics.emit("auth.cleared reason=refresh_rejection_threshold")
                }
                provider.tokenStorage.clear()
                provider.callback?.invoke(AuthFailureReason.TokenInvalid)
                return null
            }
        }

        // With no stored refresh token it returns null without clearing storage or calling the
        // callback.
        val refreshToken = provider.tokenStorage.getPrefs().getString("refresh_token", null) ?: run {
            if (NetworkDiagnostics.isEnabled()) {
                NetworkDiagnostics.emit("auth.refresh skipped reason=no_refresh_token")
            }
            return null
        }
        if (NetworkDiagnostics.isEnabled()) {
            NetworkDiagnostics.emit("auth.refresh start")
        }
        return try {
            val response = AuthApi(provider).refreshTokens(refreshToken)
            provider.tokenStorage.saveAccessToken(response.accessToken)
            provider.tokenStorage.saveRefreshToken(response.refreshToken)
            
            provider.cookies.withLock {
                provider.pendingRequests.clear()
            }

            if (NetworkDiagnostics.isEnabled()) {
                NetworkDiagnostics.emit("auth.refresh ok")
            }
            BearerTokens(response.accessToken, response.refreshToken)
        } catch (e: InvalidRefreshTokenException) {
            // Record the rejection time before dropping the stored tokens
            provider.cookies.withLock {
                // Added under the same mutex as the pruning and count, so concurrent refreshes see
                // a consistent list.
                provider.pendingRequests.add(Clock.System.now().toEpochMilliseconds())
            }
            provider.tokenStorage.clear()
            if (NetworkDiagnostics.isEnabled()) {
                NetworkDiagnostics.emit("auth.refresh definitive_fail reason=invalid_refresh_token")
                NetworkDiagnostics.emit("auth.cleared reason=invalid_refresh_token")
            }
            provider.callback?.invoke(AuthFailureReason.TokenInvalid)
            null
        } catch (e: Exception) {
            if (NetworkDiagnostics.isEnabled()) {
                NetworkDiagnostics.emit("auth.refresh transient_fail error=${e::class.simpleName ?: "Unknown"}")
            }
            null
        }
    }
}
