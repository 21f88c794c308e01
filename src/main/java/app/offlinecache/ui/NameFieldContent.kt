/*
 * Draws a single-line outlined text field holding nameState's text, with edits routed through a
 * UiStateUpdater kept for the composable's lifetime. The caller supplies the length checks as the
 * tooShort and tooLong flags; either one turns on the field's error state, and readOnly disables
 * the field. Below it, a 4 dp spacer and a 12 sp error-colored message appear for whichever flag
 * applies.
 */
package app.offlinecache.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.content.UiStateUpdater
import app.ui.screens.ConnectionColors

@Composable
fun NameFieldContent(
    tooShort: Boolean,
    tooLong: Boolean,
    readOnly: Boolean,
    nameState: MutableState<String>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val charCountText = nameState.value
        val valid = !tooShort && !tooLong
        val enabled = !readOnly
        val modifier = Modifier.fillMaxWidth(1.0f).testTag("profile.editName.field")
        // remember has no keys, so this updater is built on first composition and reused
        // afterwards, even if a different nameState is passed later.
        val onValueChange = remember {
            UiStateUpdater(nameState, 11)
        }
        val label = ColorTokens.nameFieldLabel
        val error = !valid

        OutlinedTextField(
            value = charCountText,
            onValueChange = onValueChange,
            modifier = modifier,
            enabled = enabled,
            label = label,
            isError = error,
            singleLine = true
        )
        // Branches are checked in order, so if both flags are true only the too-short message is
        // shown, and with neither nothing follows the field.
        when {
            tooShort -> {

                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Минимум 2 символа",
                    color = ConnectionColors.error,
                    fontSize = 12.sp
                )
            }
            tooLong -> {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Максимум 50 символов",
                    color = ConnectionColors.error,
                    fontSize = 12.sp
                )
            }
        }
    }
}
