/*
 * Holds the consultation use case and the Compose-observable form state that SubmitConsultation
 * reads and updates.
 */
package app.chat

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class ConsultationViewModel(
    val createConsultationUseCase: CreateConsultationUseCase
) : ViewModel() {

    val uiState = mutableStateOf(ConsultationUiState())
}
