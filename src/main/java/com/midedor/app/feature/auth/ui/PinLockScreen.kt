/*
 * Shows a full-screen PIN prompt that gates the app and calls onUnlocked once access is granted.
 * Unlocking can come from a biometric prompt started on first composition, from the biometric
 * button on the number pad, or from four typed digits that AppLockViewModel accepts. The screen
 * also exits whenever the view model's isLocked turns false. Typed digits stay local to this
 * composable, while the error text and biometric availability come from uiState.
 */
package com.midedor.app.feature.auth.ui

import androidx.compose.foundation.background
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
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.designsystem.CalmColors

@Composable
fun PinLockScreen(
    appLockViewModel: AppLockViewModel,
    onUnlocked: () -> Unit
) {
    val colors = CalmSpeechTheme.colors
    // uiState is read again on each recomposition, and the effects and the error row below depend
    // on it.
    val uiState = appLockViewModel.uiState
    // Holds only the digits typed so far, from empty up to four characters, and starts empty each
    // time the screen enters composition.
    var currentPin by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Null when the hosting context is not a FragmentActivity; biometrics are then neither
    // auto-started nor offered on the pad.
    val activity = context as? FragmentActivity

    // Auto-trigger biometric on first show
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry into composition using the state at that
        // moment; a biometric error is ignored and leaves the PIN pad as the fallback.
        if (uiState.isBiometricEnabled && activity != null) {
            BiometricHelper.authenticate(
                activity = activity,
                onSuccess = {
                    appLockViewModel.onBiometricSuccess()
                    onUnlocked()
                },
                onError = { }
            )
        }
    }

    // Leave the screen once the state reports it is unlocked
    LaunchedEffect(uiState.isLocked) {
        // Runs on first composition and again whenever isLocked changes, so a state that already
        // reports unlocked leaves the screen at once.
        if (!uiState.isLocked) onUnlocked()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(80.dp))

        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = colors.primary
        )

        Spacer(Modifier.height(24.dp))

        Text(
            text = "Введите PIN-код",
            color = colors.textPrimary,
            fontSize = 26.sp,
            fontFamily = dmSerifDisplay,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(8.dp))
        Text(
            text = "Для доступа к приложению",
            color = colors.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )

        // The error row and its spacer appear only while pinError is set, which pushes the dots
        // down by their height.
        if (uiState.pinError != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = uiState.pinError!!,
                color = CalmColors.error,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(40.dp))
        // The filled dots follow the PIN's length, so after typing "7" and "3" two of the four
        // dots are filled.
        PinDots(filledCount = currentPin.length, total = 4)

        // This weighted spacer takes the leftover height, which pushes the number pad toward the
        // bottom.
        Spacer(Modifier.weight(1f))

        NumberPad(
            onDigit = { digit ->
                if (currentPin.length < 4) {
                    // Any earlier error message is cleared as soon as a new digit is typed.
                    appLockViewModel.clearPinError()
                    currentPin += digit
                    if (currentPin.length == 4) {
                        // Validation runs only when the fourth digit lands, so typing "1", "2",
                        // "3", "4" makes a single validatePin("1234") call.
                        if (appLockViewModel.validatePin(currentPin)) {
                            onUnlocked()
                        } else {
                            // A rejected PIN is discarded whole, so the next attempt starts from
                            // zero dots.
                            currentPin = ""
                        }
                    }
                }
            },
            onDelete = remember {
                {
                    // Pressing delete on an empty PIN does nothing.
                    if (currentPin.isNotEmpty()) {
                        currentPin = currentPin.dropLast(1)
                    }
                }
            },
            onBiometric = if (uiState.isBiometricEnabled && activity != null) {
                {
                    // Uses the same flow as the automatic prompt; when biometrics are off or no
                    // FragmentActivity is available, null is passed instead.
                    BiometricHelper.authenticate(
                        activity = activity,
                        onSuccess = {
                            appLockViewModel.onBiometricSuccess()
                            onUnlocked()
                        },
                        onError = { }
                    )
                }
            } else null
        )

        Spacer(Modifier.height(32.dp))
    }
}
