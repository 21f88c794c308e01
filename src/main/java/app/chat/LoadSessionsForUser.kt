/*
 * Builds a cold flow that fetches one user's sessions through the view model's use case, passes
 * each emitted value to SessionsCollector, and lets SessionsErrorHandler handle upstream errors;
 * collect() suspends until the flow completes.
 */
package app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach

class LoadSessionsForUser(
    private val viewModel: AuthViewModel,
    private val userId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val sessionsUseCase = viewModel.sessionsUseCase
        flow(SessionsFlowBlock(sessionsUseCase, userId))
            .onEach(SessionsCollector(viewModel))
            .catch(SessionsErrorHandler(0))
            .collect()
    }
}
