/*
 * Reloads the user after a consent grant and stores it, with its consent time, in the auth state;
 * on failure it logs the error and calls refresh on the view model instead.
 */
package app.chat

import android.util.Log
import app.user.UserSource

suspend fun grantConsent(userSource: UserSource, authViewModel: AuthViewModel) {
    val result = userSource.fetchUser()

    result.getOrNull()?.let { freshUser ->
        val newConsentAt = freshUser.specialCategoryConsentAt
        authViewModel.setState(
            authViewModel.getState().copy(
                user = freshUser,
                specialCategoryConsentAt = newConsentAt,
                consentStatusKnown = true
            )
        )
    }

    result.exceptionOrNull()?.let { error ->
        Log.e("AuthVM", "[CONSENT] grant failed: ${error.message}", error)
        authViewModel.refresh()
    }
}
