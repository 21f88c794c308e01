/*
 * Registration form fields; isRegistering and error feed AuthUiState.isLoading and
 * AuthUiState.error.
 */
package com.midedor.app.feature.auth.state

data class RegisterState(
    val name: String = "",
    val identifier: String = "",
    val isRegistering: Boolean = false,
    val error: String? = null,
)
