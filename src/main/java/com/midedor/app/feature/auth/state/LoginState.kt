/*
 * Login form fields, plus an in-flight flag and an optional error message.
 */
package com.midedor.app.feature.auth.state

data class LoginState(
    val email: String = "",
    val password: String = "",
    val isLoggingIn: Boolean = false,
    val error: String? = null,
)
