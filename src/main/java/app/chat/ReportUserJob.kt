/*
 * Sends a report through profileApi with targetType always MessageTargetType.message, moving
 * uiState through isReporting, then reportSent or an error message.
 */
package app.chat

import app.wire.dto.MessageTargetType

class ReportUserJob(
    private val viewModel: ModerationViewModel,
    private val targetId: String,
    private val reason: String,
    private val onCompleted: () -> Unit,
) {
    suspend operator fun invoke() {
        // Clearing reportSent and error first keeps a previous report's outcome from showing while
        // this one is in flight.
        viewModel.uiState = viewModel.uiState.copy(isReporting = true, reportSent = false, error = null)
        runCatching {
            viewModel.profileApi.createReport(
                targetType = targetType,
                targetId = targetId,
                reason = reason,
            )
        }.onSuccess {
            viewModel.uiState = viewModel.uiState.copy(isReporting = false, reportSent = true)
            // onCompleted runs only on success, after reportSent is set.
            onCompleted()
        }.onFailure { throwable ->
            viewModel.uiState = viewModel.uiState.copy(
                isReporting = false,
                error = throwable.message ?: "Не удалось отправить жалобу",
            )
        }
    }

    /**
     * Initialized when the job is constructed, so it is ready before invoke runs despite being
     * declared below it.
     */
    private val targetType = MessageTargetType.message
}
