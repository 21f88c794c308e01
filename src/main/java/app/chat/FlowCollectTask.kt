/*
 * Collects socket events, passing only MessageEvent values on to an AuthEventCollector.
 */
package app.chat

class FlowCollectTask(
    private val viewModel: AuthViewModel
) {
    suspend fun run() {
        viewModel.webSocketManager.eventFlow.collect(TransformingCollector(AuthEventCollector(viewModel, 1), 0))
    }
}
