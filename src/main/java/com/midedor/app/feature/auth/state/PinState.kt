/*
 * PIN and biometric flags, with an optional lockout time that defaults to null.
 */
package com.midedor.app.feature.auth.state

data class PinState(
    val isPinSet: Boolean = false,
    val isBiometricEnabled: Boolean = false,
    val lockoutUntil: Long? = null,
)
