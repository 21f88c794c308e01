/*
 * Collects a new four-digit PIN through an on-screen keypad and hands each full entry to
 * AppLockViewModel, which tracks whether this is the first entry or the confirmation, reports
 * errors and records whether a PIN is set. Digits build up in local state; the screen only reads
 * uiState to pick its title, subtitle and error text. When the view model's step returns to NONE
 * with a PIN set, an effect calls onComplete. PinDots shows how many digits are typed, and
 * NumberPad sends digit strings and delete taps back to the screen.
 */
package com.midedor.app.feature.auth.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.PinSetupStep
import com.midedor.designsystem.CalmColors

/**
 * Leaving through the back button calls cancelPinSetup before onBack, so the view model is told to
 * drop the setup before navigation happens.
 */
@Composable
fun PinSetupScreen(
    appLockViewModel: AppLockViewModel,
    onComplete: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val uiState = appLockViewModel.uiState
    // Digits typed so far. They are cleared after every four-digit submission, so the confirmation
    // step starts from an empty row of dots.
    var enteredPin by remember { mutableStateOf("") }

    // Finish once the PIN has been set
    LaunchedEffect(uiState.setupStep, uiState.isPinSet) {
        // The effect re-runs whenever the step or the isPinSet flag changes, but only calls
        // onComplete when both hold at once; a NONE step with no PIN set does not complete the
        // flow.
        if (uiState.setupStep == PinSetupStep.NONE && uiState.isPinSet) {
            onComplete()
        }
    }

    // The text comes from the view model's step, so moving from ENTER_PIN to CONFIRM_PIN swaps the
    // headings without any local state.
    val title = when (uiState.setupStep) {
        PinSetupStep.ENTER_PIN -> "Придумайте PIN-код"
        PinSetupStep.CONFIRM_PIN -> "Повторите PIN-код"
        PinSetupStep.NONE -> ""
    }
    val subtitle = when (uiState.setupStep) {
        PinSetupStep.ENTER_PIN -> "Введите 4-значный код доступа"
        PinSetupStep.CONFIRM_PIN -> "Подтвердите код доступа"
        PinSetupStep.NONE -> ""
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Back button
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = {
                appLockViewModel.cancelPinSetup()
                onBack()
            }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = colors.textPrimary,
                )
            }
        }

        Spacer(Modifier.height(48.dp))

        Text(
            text = title,
            color = colors.textPrimary,
            fontSize = 26.sp,
            fontFamily = dmSerifDisplay,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = subtitle,
            color = colors.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        // The error line and its spacer are added only while setupError is non-null, so the layout
        // below shifts down by that much when an error shows.
        uiState.setupError?.let { error ->
            Spacer(Modifier.height(12.dp))
            Text(
                text = error,
                color = CalmColors.error,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(40.dp))

        // The total of 4 must stay equal to the length limit in onDigit, or the dots and the digit
        // count drift apart.
        PinDots(filledCount = enteredPin.length, total = 4)

        // The weighted spacer takes all the leftover height in the Column, which pushes the keypad
        // toward the bottom of the screen.
        Spacer(Modifier.weight(1f))

        NumberPad(
            onDigit = { digit ->
                if (enteredPin.length < 4) {
                    // For example, with "123" typed, tapping "4" gives "1234". That length is 4,
                    // so "1234" is submitted and the field resets to "". The length guard above
                    // drops any taps past four.
                    enteredPin += digit
                    if (enteredPin.length == 4) {
                        appLockViewModel.submitSetupPin(enteredPin)
                        enteredPin = ""
                    }
                }
            },
            onDelete = {
                if (enteredPin.isNotEmpty()) {
                    // Trims one digit, e.g. "12" becomes "1". The emptiness check keeps a tap on
                    // an empty field from doing anything.
                    enteredPin = enteredPin.dropLast(1)
                }
            },
        )

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * Draws total circles in a row. The first filledCount are filled with the primary color and the
 * rest are outlined, e.g. filledCount 2 and total 4 gives two filled dots then two outlined ones.
 * Counts above total fill every dot.
 */
@Composable
fun PinDots(
    filledCount: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(total) { index ->
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .then(
                        if (index < filledCount)
                            Modifier.background(colors.primary)
                        else
                            Modifier
                                .background(colors.surface)
                                .border(2.dp, CalmColors.border, CircleShape)
                    ),
            )
        }
    }
}

/**
 * Lays out a 4×4-style grid of 72dp circular keys, three per row. Digit keys pass their own label
 * string to onDigit; the bottom row holds the optional biometric key, zero and delete.
 */
@Composable
fun NumberPad(
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    onBiometric: (() -> Unit)? = null,
) {
    val colors = CalmSpeechTheme.colors
    // Keys are plain strings, and "bio", "del" and "" are matched by the when below instead of
    // being treated as digits. When onBiometric is null the bottom-left key becomes "", which is
    // drawn as an empty 72dp spacer so zero stays in the middle column; PinSetupScreen passes no
    // handler, so that slot is blank there.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(if (onBiometric != null) "bio" else "", "0", "del"),
    )

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.forEach { key ->
                    when (key) {
                        "" -> Spacer(Modifier.size(72.dp))
                        "bio" -> {
                            // This key exists only when onBiometric was non-null, so the safe call
                            // just matches the parameter's nullable type.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .clickable { onBiometric?.invoke() },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Fingerprint,
                                    contentDescription = "Биометрия",
                                    modifier = Modifier.size(28.dp),
                                    tint = colors.primary,
                                )
                            }
                        }
                        "del" -> {
                            // The delete key has no fill or border, which sets it apart from the
                            // digit keys.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .clickable(onClick = onDelete),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.Backspace,
                                    contentDescription = "Удалить",
                                    modifier = Modifier.size(24.dp),
                                    tint = colors.textPrimary,
                                )
                            }
                        }
                        else -> {
                            // Every other string is treated as a digit key, and tapping it sends
                            // that same string to onDigit.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .background(colors.surface)
                                    .border(1.dp, CalmColors.border, CircleShape)
                                    .clickable { onDigit(key) },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = key,
                                    color = colors.textPrimary,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
