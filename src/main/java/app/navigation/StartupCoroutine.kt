package app.navigation

import app.chat.AuthUiState
import app.flow.CollectorLambda
import app.model.NavRoute
import com.midedor.app.MainActivity
import java.util.concurrent.CancellationException

/**
 * Once the user is logged in, collects the routes published through [MainActivity.pendingRoutes]
 * into [pendingNavigations]; the collection only ends by cancellation.
 */
suspend fun StartupCoroutine(authState: AuthUiState, pendingNavigations: MutableList<NavRoute>) {
    // When not logged in, this returns at once and nothing is collected.
    if (!authState.isLoggedIn) return
    try {
        MainActivity.pendingRoutes.collect(CollectorLambda(pendingNavigations, 3))
    } catch (e: CancellationException) {
        // A fresh CancellationException is rethrown so cancellation still ends the coroutine. The
        // original cause and message are dropped.
        throw CancellationException()
    }
}
