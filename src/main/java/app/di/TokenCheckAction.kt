/*
 * Resolves AuthRepository from a Koin scope on every call and turns the refresh result into a
 * Boolean. Only a TokenInvalidException changes stored state.
 */
package app.di

import app.api.TokenInvalidException
import app.auth.AuthRepository
import app.cache.queries.ModuleLambda
import com.midedor.shared.domain.model.AuthFailureReason
import tokenstorage.TokenStorage
import org.koin.core.scope.Scope

/**
 * Refreshes the session; on an invalid token clears the stored tokens and reports the failure.
 */
class TokenCheckAction(
    val scope: Scope,
    val lambda: ModuleLambda?,
) {
    suspend operator fun invoke(): Boolean {
    val authRepo = scope.get<AuthRepository>()
    // Every failure returns false. Other errors leave the tokens in place.
    return authRepo.refreshSession().fold(
        onSuccess = { true },
        onFailure = { error ->
            if (error is TokenInvalidException) {
                // Storage is cleared before the callback runs, so the listener sees the tokens
                // already gone.
                scope.get<TokenStorage>().clear()
                lambda?.invoke(AuthFailureReason.TokenInvalid)
            }
            false
        }
    )
}

}
