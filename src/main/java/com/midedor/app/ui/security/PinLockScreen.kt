/*
 * Shows a full-screen lock gate that keeps the typed PIN locally and reads lock state from
 * AppLockViewModel. Control leaves through onUnlocked in three ways: a four-digit entry that
 * validatePin accepts, a successful biometric prompt, or uiState reporting isLocked as false. The
 * biometric prompt opens once on entry and can be reopened from the number pad.
 */
package com.midedor.app.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.midedor.app.security.BiometricHelper
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.DmSerifDisplay
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.designsystem.CalmColors

/**
 * Full-screen PIN lock gate.
 * Automatically prompts biometric authentication if it is enabled.
 */
@Composable
fun PinLockScreen(
    appLockViewModel: AppLockViewModel,
    onUnlocked: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val uiState = appLockViewModel.uiState
    // The PIN lives only in remembered composition state, so it survives recomposition but is
    // reset whenever this screen leaves composition and comes back.
    var pin by remember { mutableStateOf("") }
    val context = LocalContext.current
    // When the context is not a FragmentActivity, `as?` gives null, and that turns off both the
    // automatic prompt and the pad's biometric button.
    val activity = context as? FragmentActivity

    // Auto-show biometric on first composition
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once per entry into composition and checks isBiometricEnabled
        // only at that moment; enabling biometrics later does not open the prompt automatically.
        if (uiState.isBiometricEnabled && activity != null) {
            BiometricHelper.authenticate(
                activity = activity,
                onSuccess = {
                    appLockViewModel.onBiometricSuccess()
                    onUnlocked()
                },
                errorCallback = { /* errors leave the PIN pad in place */ },
            )
        }
    }

    // Leave the lock screen once the state reports it unlocked
    LaunchedEffect(uiState.isLocked) {
        // Keyed on isLocked, this runs on first composition and after each change, so a state that
        // is already unlocked leaves the screen at once.
        if (!uiState.isLocked) onUnlocked()
    }

    // Appends one digit and validates on the fourth. Example: pin "123", tap "4" gives "1234" and
    // calls validatePin; true calls onUnlocked, false empties pin so the dots reset while any
    // pinError stays visible.
    fun onDigit(digit: String) {
        if (pin.length >= 4) return
        // Clearing first hides a previous error as soon as the next attempt starts.
        appLockViewModel.clearPinError()
        pin += digit
        if (pin.length == 4) {
            val ok = appLockViewModel.validatePin(pin)
            if (ok) {
                onUnlocked()
            } else {
                pin = ""   // clear on wrong PIN
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(modifier = Modifier.height(80.dp))

        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = colors.primary,
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 PIN-\u043a\u043e\u0434",
            fontSize = 26.sp,
            fontFamily = DmSerifDisplay,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "\u0414\u043b\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044e",
            fontSize = 15.sp,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
        )

        // Wrong PIN error
        uiState.pinError?.let { error ->
            Spacer(modifier = Modifier.height(12.dp))
            // The spacer and message are emitted only while pinError is non-null, so the layout
            // below shifts down when an error appears.
            Text(
                text = error,
                fontSize = 14.sp,
                color = CalmColors.error,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(modifier = Modifier.height(40.dp))
        // The total of 4 must match the length checks in onDigit, or the dots and the validation
        // point disagree.
        PinDots(pin.length, 4)

        // The weighted spacer takes all free height, which pins the number pad near the bottom
        // because the Column fills the screen.
        Spacer(modifier = Modifier.weight(1f))

        NumberPad(
            onDigit = ::onDigit,
            onBackspace = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
            onBiometric = if (uiState.isBiometricEnabled && activity != null) {
                {
                    // Same success handling as the automatic prompt; the empty error callback
                    // leaves PIN entry available after a failed or cancelled prompt.
                    BiometricHelper.authenticate(
                        activity = activity,
                        onSuccess = {
                            appLockViewModel.onBiometricSuccess()
                            onUnlocked()
                        },
                        errorCallback = { },
                    )
                }
            } else {
                // Null is passed when biometrics are disabled or no FragmentActivity is available.
                null
            },
        )
        Spacer(modifier = Modifier.height(32.dp))
    }
}
