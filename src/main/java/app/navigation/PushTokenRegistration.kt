/*
 * Asks Firebase Messaging for the push token and passes the result to a TokenCompleteListener.
 */
package app.navigation

import android.content.Context
import android.util.Log
import app.chat.AuthUiState
import app.push.TokenCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope

/**
 * Requests the FCM token once the user is logged in.
 */
private class PushTokenRegistration(
    private val state: AuthUiState,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!state.isLoggedIn) {
            return
        }
        try {
            val instance = FirebaseMessaging.getInstance()
            // The listener runs when the token task finishes, so the catch below sees only errors
            // thrown here at once, not a failed token request.
            instance.token.addOnCompleteListener(TokenCompleteListener(1, context))
        } catch (error: Exception) {
            Log.e("PushTokenRegistration", "Error requesting FCM token", error)
        }
    }
}
