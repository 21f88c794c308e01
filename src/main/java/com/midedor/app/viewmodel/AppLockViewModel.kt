/*
 * Drives the lock screen and PIN settings by mirroring AppLockManager into a Compose-observable
 * AppLockUiState. The state is seeded from the manager at construction. Each action writes to the
 * manager first and then copies the matching flags into the state. PIN setup runs as
 * startPinSetup, then submitSetupPin twice, and cancelPinSetup can leave it at any point.
 */
package com.midedor.app.viewmodel

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

import com.midedor.app.security.AppLockManager
import com.midedor.app.security.BiometricHelper

class AppLockViewModel(
    private val appLockManager: AppLockManager,
    private val context: Context
) : ViewModel() {

    /**
     * Compose state with a private setter, so screens read it while only these methods replace it
     * with copies.
     */
    var uiState by mutableStateOf(AppLockUiState())
        private set

    init {
        refreshState()
    }

    private fun refreshState() {
        // isLocked starts equal to isPinSet, so a new instance opens locked whenever a PIN is
        // stored.
        uiState = uiState.copy(
            isPinSet = appLockManager.isPinSet(),
            isBiometricEnabled = appLockManager.isBiometricEnabled(),
            isBiometricAvailable = BiometricHelper.isBiometricAvailable(context),
            isLocked = appLockManager.isPinSet()
        )
    }

    /**
     * Returns the manager's check. A match unlocks and clears the error, while a miss keeps the
     * lock and sets the message.
     */
    fun validatePin(pin: String): Boolean {
        val valid = appLockManager.validatePin(pin)
        if (valid) {
            uiState = uiState.copy(isLocked = false, pinError = null)
        } else {
            uiState = uiState.copy(pinError = "Неверный PIN-код")
        }
        return valid
    }

    fun onBiometricSuccess() {
        uiState = uiState.copy(isLocked = false, pinError = null)
    }

    fun clearPinError() {
        uiState = uiState.copy(pinError = null)
    }

    fun startPinSetup() {
        uiState = uiState.copy(
            setupStep = PinSetupStep.ENTER_PIN,
            setupFirstPin = "",
            setupError = null
        )
    }

    /**
     * The first call stores the PIN and moves to CONFIRM_PIN. The second call saves it only if
     * both entries match; otherwise it restarts at ENTER_PIN with an error. Calls made with no
     * setup running are ignored.
     */
    fun submitSetupPin(pin: String) {
        when (uiState.setupStep) {
            PinSetupStep.ENTER_PIN -> {
                uiState = uiState.copy(
                    setupStep = PinSetupStep.CONFIRM_PIN,
                    setupFirstPin = pin,
                    setupError = null
                )
            }
            PinSetupStep.CONFIRM_PIN -> {
                if (pin == uiState.setupFirstPin) {
                    appLockManager.setPin(pin)
                    uiState = uiState.copy(
                        setupStep = PinSetupStep.NONE,
                        setupFirstPin = "",
                        setupError = null,
                        isPinSet = true,
                        isLocked = false
                    )
                } else {
                    uiState = uiState.copy(
                        setupStep = PinSetupStep.ENTER_PIN,
                        setupFirstPin = "",
                        setupError = "PIN-коды не совпадают"
                    )
                }
            }
            PinSetupStep.NONE -> {}
        }
    }

    fun cancelPinSetup() {
        uiState = uiState.copy(
            setupStep = PinSetupStep.NONE,
            setupFirstPin = "",
            setupError = null
        )
    }

    fun togglePin(enable: Boolean) {
        if (enable) {
            startPinSetup()
        } else {
            // Turning the PIN off removes the stored PIN and also clears the biometric and locked
            // flags in the state.
            appLockManager.removePin()
            uiState = uiState.copy(
                isPinSet = false,
                isBiometricEnabled = false,
                isLocked = false
            )
        }
    }

    fun toggleBiometric(enable: Boolean) {
        appLockManager.setBiometricEnabled(enable)
        uiState = uiState.copy(isBiometricEnabled = enable)
    }

    /**
     * Relocks only when a PIN exists, and clears any old error so the prompt starts fresh.
     */
    fun checkLockOnResume() {
        if (appLockManager.isPinSet()) {
            uiState = uiState.copy(isLocked = true, pinError = null)
        }
    }
}
