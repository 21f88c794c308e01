/*
 * Shows a modal confirmation for deleting the current account, driven only by a caller-supplied
 * in-progress flag and two callbacks. The caller does the deletion itself: the dialog only invokes
 * onConfirmDelete and relies on isDeletingAccount turning true while that work runs, which then
 * disables every control. A remembered checkbox flag gates the confirm button, so deletion needs
 * two deliberate actions: tick, then press. The flag survives recomposition but is reset when the
 * dialog leaves composition, so reopening it starts unticked.
 */
package com.midedor.app.feature.profile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmColors

/**
 * Confirmation dialog for deleting the user's own account.
 */
@Composable
fun ProfileAccountDeleteDialog(
    isDeletingAccount: Boolean,
    onConfirmDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirmation state held locally so the user must explicitly tick
    // a checkbox before the destructive button becomes enabled.
    val understandsIrreversible = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = {
            // Dismissal is blocked while deletion is in progress.
            if (!isDeletingAccount) onDismiss()
        },
        title = { Text("Удалить аккаунт?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The list of what gets removed is fixed text; nothing here reads the account's
                // actual data.
                Text(
                    text = "Это действие необратимо. Будут удалены:",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(text = "• Профиль, имя, аватар, статус")
                Text(text = "• Email и телефон")
                Text(text = "• Все ваши push-уведомления")
                Text(text = "• Доступ к чатам и подпискам")
                Spacer(modifier = Modifier.height(4.dp))
                // Muted, smaller text separates what is kept from the removal list above it.
                Text(
                    text = "Сообщения, которые вы отправляли в общие чаты, " +
                        "будут сохранены, но будут подписаны «Удалённый пользователь».",
                    color = CalmColors.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The whole row is clickable, so tapping the label toggles the same state as the
                // checkbox; with enabled tied to !isDeletingAccount, neither path can change the
                // tick once a request has started.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !isDeletingAccount) {
                            understandsIrreversible.value = !understandsIrreversible.value
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row click inverts the value while onCheckedChange assigns the one it is
                    // given; both write the same state object, so the checkbox and the button gate
                    // stay in sync.
                    Checkbox(
                        checked = understandsIrreversible.value,
                        onCheckedChange = { understandsIrreversible.value = it },
                        enabled = !isDeletingAccount,
                    )
                    Text(text = "Я понимаю, что удаление необратимо")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirmDelete,
                enabled = understandsIrreversible.value && !isDeletingAccount,
                content = {
                    if (isDeletingAccount) {
                        // While deleting, the spinner replaces the label and the button is
                        // disabled, so repeated taps cannot call onConfirmDelete again; with the
                        // box ticked and isDeletingAccount true, enabled evaluates to true &&
                        // false = false.
                        CircularProgressIndicator(
                            modifier = Modifier.height(18.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The destructive label uses a hard-coded color literal rather than a
                        // CalmColors entry.
                        Text(
                            text = "Удалить",
                            color = androidx.compose.ui.graphics.Color(0xFFB33A3A),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isDeletingAccount,
                content = { Text("Отмена") },
            )
        },
    )
}
