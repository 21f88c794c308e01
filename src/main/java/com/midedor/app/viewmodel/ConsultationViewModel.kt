/*
 * Submits a consultation request through the use case and exposes the outcome as
 * Compose-observable state. Each submit clears the previous error and success flag and marks the
 * form as submitting. It then records either success or an error message. resetState returns
 * everything to defaults.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.midedor.shared.domain.usecase.consultation.CreateConsultationUseCase

import kotlinx.coroutines.launch

class ConsultationViewModel(
    private val createConsultationUseCase: CreateConsultationUseCase,
) : ViewModel() {

    /**
     * Replaced as a whole copy so Compose observers see every change.
     */
    var uiState by mutableStateOf(ConsultationUiState())
        private set

    fun submit(
        name: String,
        contact: String,
        topic: String,
        message: String?,
        preferredDate: String?,
    ) {
        viewModelScope.launch {
            // Cleared before the call so a retry doesn't show the old result.
            uiState = uiState.copy(isSubmitting = true, error = null, submitSuccess = false)
            createConsultationUseCase(name, contact, topic, message, preferredDate)
                .onSuccess {
                    uiState = uiState.copy(isSubmitting = false, submitSuccess = true)
                }
                .onFailure { e ->
                    uiState = uiState.copy(
                        isSubmitting = false,
                        error = e.message ?: "Не удалось отправить заявку",
                    )
                }
        }
    }

    fun resetState() {
        uiState = ConsultationUiState()
    }
}
