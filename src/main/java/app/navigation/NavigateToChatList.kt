/*
 * Moves a logged-in user from the welcome or pending-verification screen to the chat list.
 */
package app.navigation

import androidx.navigation.NavHostController
import app.chat.AuthUiState
import app.cache.queries.ModuleLambda
import kotlinx.coroutines.CoroutineScope

private class NavigateToChatList(
    private val state: AuthUiState,
    private val route: String,
    private val navigator: NavHostController
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!state.isLoggedIn) {
            return
        }
        // Any other route is left alone, so a logged-in user elsewhere stays put, and a logged-out
        // user never navigates.
        if (route == "pending_verification" || route == "welcome") {
            navigator.navigate("chat_list") {
                ModuleLambda(27)(this)
            }
        }
    }
}
