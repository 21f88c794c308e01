package app.chat

import auth.VerificationPollFlow
import kotlinx.coroutines.flow.collect

/**
 * Runs the verification check flow through the view model's handlers and collects it.
 */
internal class StartupLoadAction(
    private val viewModel: AuthViewModel,
) {
    /**
     * Suspends until the composed flow completes; collect() discards every emitted value.
     */
    suspend fun run() {
        J6.q_2(
            J6.o_2(
                J6.g_2(2, VerificationPollFlow(viewModel.checkVerificationUseCase)),
                CompleteChunkedRequest(viewModel),
                3,
            ),
            SearchQueryAction(3, 1),
            0,
        ).collect()
    }
}
