/*
 * Revokes the user's session, then finishes logout with the reason "explicit" whether revocation
 * returned success or failure, so a failed revoke still logs the user out locally.
 */
package app.chat

import android.content.Context

import kotlinx.coroutines.CoroutineScope

class ExitAndNavigate(
    private val userProvider: UserSource,
    private val navigator: AuthViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = userProvider.revokeSession()
        result.onSuccess {
            navigator.finishLogout(context, "explicit")
        }
        result.onFailure {
            navigator.finishLogout(context, "explicit")
        }
    }
}
