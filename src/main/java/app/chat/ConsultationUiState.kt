/*
 * Holds the consultation form's submit progress, success flag and error message.
 */
package app.chat

data class ConsultationUiState(
    val isSubmitting: Boolean = false,
    val submitSuccess: Boolean = false,
    val error: String? = null
)
