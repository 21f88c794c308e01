/*
 * Holds app-lock screen state as Compose-observable state, seeded once from the AppLockManager
 * preferences and the device's biometric capability. togglePin either starts the PIN setup flow or
 * wipes the stored PIN and biometric data.
 */
package app.chat

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class AppLockViewModel(
    val appLockManager: AppLockManager,
    appContext: Context
) : ViewModel() {
    var uiState by mutableStateOf(AppLockUiState(
            isPinSet = false,
            isBiometricEnabled = false,
            isBiometricAvailable = false,
            isLocked = false,
            pinError = null,
            setupStep = SetupStep.NONE,
            setupFirstPin = "",
            setupError = null,
        ))

    init {
        val prefs: SharedPreferences = appLockManager.prefs
        // A stored pin_hash means a PIN exists, so the screen starts locked. Biometrics count as
        // available only when weak biometric authentication reports success.
        uiState = uiState.copy(
            isPinSet = prefs.getString("pin_hash", null) != null,
            isBiometricEnabled = prefs.getBoolean("biometric_enabled", false),
            isBiometricAvailable = BiometricManager.from(appContext)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS,
            isLocked = prefs.getString("pin_hash", null) != null
        )
    }

    fun togglePin(enabled: Boolean) {
        if (enabled) {
            // Enabling saves nothing yet; it only moves setup to its first step with an empty
            // first PIN.
            uiState = uiState.copy(setupStep = SetupStep.ENTER_PIN, setupFirstPin = "", setupError = null)
        } else {
            // commit writes synchronously, so the keys are gone before state reports no PIN.
            appLockManager.prefs.edit().remove("pin_hash").remove("pin_salt").remove("biometric_enabled").commit()
            uiState = uiState.copy(isPinSet = false, isBiometricEnabled = false, isLocked = false)
        }
    }
}
