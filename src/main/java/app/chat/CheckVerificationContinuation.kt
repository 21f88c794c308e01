/*
 * Asks the verification use case for the current user and reflects the result in the chat list
 * state, showing a moderation message until the user is verified and calling revalidate once they
 * are.
 */
package app.chat

import com.midedor.shared.domain.model.VerificationStatus

internal suspend fun checkVerificationContinuation(viewModel: ChatListViewModel) {
    // isCheckingStatus is reset to false on the verified, unverified and failure paths alike.
    viewModel.state = viewModel.state.copy(isCheckingStatus = true)
    viewModel.checkVerificationUseCase()
        .onSuccess { user ->
            viewModel.state = if (user.verificationStatus == VerificationStatus.VERIFIED) {
                viewModel.state.copy(isCheckingStatus = false, error = null)
            } else {
                viewModel.state.copy(
                    isCheckingStatus = false,
                    error = "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором."
                )
            }
            // Runs after the state write, so revalidate starts with the error already cleared.
            if (user.verificationStatus == VerificationStatus.VERIFIED) {
                viewModel.revalidate()
            }
        }
        .onFailure {
            viewModel.state = viewModel.state.copy(
                isCheckingStatus = false,
                error = "Не удалось проверить статус. Попробуйте позже."
            )
        }
}
