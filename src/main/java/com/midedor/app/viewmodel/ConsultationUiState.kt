/*
 * Holds the consultation form's submit progress, success flag and error message.
 */
package com.midedor.app.viewmodel

data class ConsultationUiState(
    val isSubmitting: Boolean = false,
    val submitSuccess: Boolean = false,
    val error: String? = null,
)
