/*
 * Submits one consultation request. It sets submitting and clears any earlier success or error,
 * then calls the use case with the five form fields. It then either flags success or records the
 * failure message, using a fixed Russian fallback when the exception has none. isSubmitting is
 * reset in both outcomes.
 */
package app.chat

import kotlinx.coroutines.CoroutineScope

class SubmitConsultation(
    private val consultationViewModel: ConsultationViewModel,
    private val details: String,
    private val contact: String,
    private val email: String,
    private val topic: String,
    private val name: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val uiState = consultationViewModel.uiState
        uiState.value = uiState.value.copy(isSubmitting = true, submitSuccess = false, error = null)
        val result = consultationViewModel.createConsultationUseCase(details, contact, email, topic, name)
        result.onSuccess {
            uiState.value = uiState.value.copy(isSubmitting = false, submitSuccess = true)
        }
        result.onFailure { e ->
            uiState.value = uiState.value.copy(
                isSubmitting = false,
                error = e.message ?: "Не удалось отправить заявку"
            )
        }
    }
}
