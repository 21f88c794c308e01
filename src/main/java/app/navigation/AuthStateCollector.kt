/*
 * Pipes every event the WebSocket manager emits into one SocketEventCollector, which gets the
 * shared auth and error states, the auth view model and the app context.
 */
package app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import app.chat.AuthUiState
import app.chat.AuthViewModel
import app.chat.ui.SocketEventCollector
import app.websocket.WebSocketManager
import kotlinx.coroutines.CoroutineScope

private class AuthStateCollector(
    private val repository: WebSocketManager,
    private val authState: MutableState<AuthUiState>,
    private val authViewModel: AuthViewModel,
    private val appContext: Context,
    private val errorState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends until the flow ends or the calling coroutine is cancelled, so this call
        // does not return while events keep arriving.
        repository.eventFlow.collect(
            SocketEventCollector(
                authState      = authState,
                authViewModel  = authViewModel,
                appContext     = appContext,
                errorState     = errorState
            )
        )
    }
}
