/*
 * Draws a scrollable complaint form with a title and notice, a single-choice list of every
 * ComplaintReason, and an optional comment field with a character counter. Below these it shows
 * error and success lines taken from ModerationUiState, then cancel and send buttons. The caller
 * owns the selected reason and the comment as MutableState objects, so the form writes straight
 * into them and keeps no state of its own. Sending passes the target id, the chosen reason and the
 * comment text to ProfileViewModel.submitComplaint, and the sending and submitted flags come back
 * through uiState on a later recomposition.
 */
package app.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.ModerationUiState
import app.chat.ProfileViewModel
import app.components.AppButton
import app.ui.screens.AppColors
import app.ui.screens.ChatColors

// Content of the complaint bottom sheet.
@Composable
fun ColumnScope.ComplaintSheetContent(
    colors: AppColors,
    uiState: ModerationUiState,
    selectedReason: MutableState<ComplaintReason>,
    commentText: MutableState<String>,
    onCancel: () -> Unit,
    viewModel: ProfileViewModel,
    targetId: String,
) {
    // typeLabel is fixed, so the notice sentence names the same kind of target whatever targetId
    // is.
    val typeLabel = "сообщение"
    // The outer column scrolls vertically so that the whole form stays reachable when the sheet is
    // shorter than its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(
            "Пожаловаться",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = colors.textPrimary,
            fontSize = 18.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Жалоба на " + typeLabel + " будет отправлена модератору. Решение принимается в течение 24 часов.",
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 4.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = colors.divider)
        Spacer(Modifier.height(8.dp))
        Text(
            "Причина",
            modifier = Modifier.padding(bottom = 4.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
        // selectableGroup marks the rows below as one single-choice group, and each row carries
        // Role.RadioButton, so accessibility services treat the rows as radio options.
        Column(Modifier.selectableGroup()) {
            // Builds one row per enum entry in declaration order. A click anywhere on a row writes
            // that entry into selectedReason, and only the row equal to the current value is drawn
            // as selected.
            ComplaintReason.entries.forEach { reason ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selectedReason.value == reason,
                            enabled = true,
                            role = Role.RadioButton,
                            onClick = { selectedReason.value = reason },
                        )
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null because the enclosing row's selectable modifier already
                    // handles the click, which keeps the row as the single click target.
                    RadioButton(
                        selected = selectedReason.value == reason,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(
                            selectedColor = colors.accent,
                            unselectedColor = colors.textSecondary,
                        ),
                    )
                    Text(reason.label, color = colors.textPrimary, fontSize = 15.sp)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = colors.divider)
        Spacer(Modifier.height(12.dp))
        Text(
            "Дополнительно (необязательно)",
            modifier = Modifier.padding(bottom = 4.dp),
            color = colors.textSecondary,
            fontSize = 13.sp,
        )
        // Every edit is written into commentText as typed, with no trimming and no length cap.
        // minLines 3 and maxLines 6 only bound the field's visible height.
        OutlinedTextField(
            value = commentText.value,
            onValueChange = { commentText.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Комментарий", color = colors.textSecondary, fontSize = 13.sp) },
            maxLines = 6,
            minLines = 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.textPrimary,
                unfocusedTextColor = colors.textPrimary,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.divider,
            ),
        )
        // The counter is the raw character count of commentText followed by a fixed /500, so 42
        // characters show as 42/500.
        Text(
            commentText.value.length.toString() + "/500",
            modifier = Modifier.align(Alignment.End).padding(top = 2.dp),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
        // The error is copied to a local so that the null check smart-casts it to String for Text.
        val errorMessage = uiState.errorMessage
        if (errorMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(errorMessage, color = ChatColors.Error, fontSize = 13.sp)
        }
        // The error and success lines are checked separately, so both appear if uiState has an
        // error message and isSubmitted set at the same time.
        if (uiState.isSubmitted) {
            Spacer(Modifier.height(8.dp))
            Text("Жалоба отправлена. Спасибо.", color = colors.accent, fontSize = 13.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Cancel only calls onCancel. It leaves selectedReason and commentText untouched,
            // since both belong to the caller.
            OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) {
                Text("Отмена", color = colors.textSecondary)
            }
            // While isSending is true, the button shows the sending label and its loading state.
            // The click lambda reads the selected reason and the comment when it runs, not when
            // the form is composed.
            val isSending = uiState.isSending
            AppButton(
                if (isSending) "Отправка…" else "Отправить",
                { viewModel.submitComplaint(targetId, selectedReason.value, commentText.value) },
                Modifier.weight(1f),
                loading = isSending,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
