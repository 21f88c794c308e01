/*
 * Lets the user report a post, comment or other target to moderation by picking one reason and
 * sending it through ModerationViewModel. The chosen reason lives in local state, starting at
 * SPAM, and is sent as its enum name in lower case with the target type and id. Progress, errors
 * and success are all read from moderationViewModel.uiState, so the sheet only shows what the view
 * model reports and never closes itself; only Cancel or a dismiss gesture call onDismiss.
 */
package com.midedor.app.ui.moderation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.designsystem.CalmSpeechTheme
import com.midedor.shared.wire.dto.ReportTargetType

/**
 * Bottom sheet for reporting content: one reason out of [ReportReason], sent through
 * [ModerationViewModel.reportContent]. The sheet stays open after sending and shows the result.
 */
@Composable
fun ReportContentSheet(
    targetType: ReportTargetType,
    targetId: String,
    targetLabel: String,
    sheetState: SheetState,
    moderationViewModel: ModerationViewModel,
    onDismiss: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val uiState = moderationViewModel.uiState
    // Not keyed on the target, so the picked reason stays while the sheet stays in composition,
    // even if it is reopened for another target.
    val selectedReason = remember { mutableStateOf(ReportReason.SPAM) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colors.surface) {
        // The vertical scroll keeps the send row reachable when the reason list is taller than the
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            Text("Пожаловаться", Modifier.align(Alignment.CenterHorizontally), color = colors.textPrimary, fontSize = 18.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "Жалоба на $targetLabel будет отправлена модератору. Решение принимается в течение 24 часов.",
                Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 4.dp),
                color = colors.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            HorizontalDivider(color = colors.border)
            Spacer(Modifier.height(8.dp))
            Text("Причина", Modifier.padding(bottom = 4.dp), color = colors.textSecondary, fontSize = 13.sp)
            Column(Modifier.selectableGroup()) {
                // The rows follow the declaration order of ReportReason.entries, one row per
                // entry.
                ReportReason.entries.forEach { reason ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = selectedReason.value == reason,
                                role = Role.RadioButton,
                                onClick = { selectedReason.value = reason },
                            )
                            .padding(vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = selectedReason.value == reason,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = colors.primary, unselectedColor = colors.textSecondary),
                        )
                        Text(reason.label, color = colors.textPrimary, fontSize = 15.sp)
                    }
                }
            }
            // Any error in the shared uiState is shown here, whichever call set it.
            uiState.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = colors.error, fontSize = 13.sp)
            }
            // The success line comes from uiState as well; the sheet stays open after sending.
            if (uiState.reportSubmitted) {
                Spacer(Modifier.height(8.dp))
                Text("Жалоба отправлена. Спасибо.", color = colors.primary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Cancel calls the same onDismiss as a swipe or outside tap.
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text("Отмена", color = colors.textSecondary)
                }
                CalmButton(
                    text = if (uiState.isSubmittingReport) "Отправка…" else "Отправить",
                    onClick = {
                        moderationViewModel.reportContent(targetType, targetId, selectedReason.value.name.lowercase())
                    },
                    modifier = Modifier.weight(1f),
                    loading = uiState.isSubmittingReport,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
