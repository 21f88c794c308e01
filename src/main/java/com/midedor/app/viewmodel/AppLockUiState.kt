/*
 * Holds an immutable snapshot of the lock settings, the locked flag, the PIN entry error and
 * progress through the two-step PIN setup.
 */
package com.midedor.app.viewmodel

data class AppLockUiState(
    val isPinSet: Boolean = false,
    val isBiometricEnabled: Boolean = false,
    val isBiometricAvailable: Boolean = false,
    val isLocked: Boolean = false,
    val pinError: String? = null,
    val setupStep: PinSetupStep = PinSetupStep.NONE,
    val setupFirstPin: String = "",
    val setupError: String? = null
)
