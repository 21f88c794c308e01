/*
 * Immutable app-lock screen state: PIN and biometric flags, lock status, and PIN setup progress.
 */
package app.chat

data class AppLockUiState(
    val isPinSet: Boolean,
    val isBiometricEnabled: Boolean,
    val isBiometricAvailable: Boolean,
    val isLocked: Boolean,
    val pinError: String?,
    val setupStep: SetupStep,
    val setupFirstPin: String,
    val setupError: String?
)
