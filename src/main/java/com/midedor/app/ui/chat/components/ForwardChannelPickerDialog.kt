/*
 * Shows a modal dialog listing channels as tappable rows, one for each channel that allows text,
 * and reports the chosen channel's id through onChannelSelected. The dialog holds no state. A back
 * gesture, a tap outside and the cancel text all go to onDismiss. Choosing a channel does not
 * close the dialog by itself; closing is left to the caller.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.shared.domain.model.Channel

/**
 * Dialog choosing the channel to forward a message to. Channels that do not allow text get no row;
 * only an empty list shows the placeholder.
 */
@Composable
fun ForwardChannelPickerDialog(
    channels: List<Channel>,
    onDismiss: () -> Unit,
    onChannelSelected: (String) -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            shape = RoundedCornerShape(16.dp),
            color = colors.surface,
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    "Переслать в канал",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                // The check runs on the unfiltered list. Two channels that both disallow text pass
                // it and are then both removed by the filter, so neither a row nor the placeholder
                // appears.
                if (channels.isEmpty()) {
                    Text("Нет доступных каналов", color = colors.textSecondary, fontSize = 13.sp)
                } else {
                    // Rows keep the order of channels; channels that disallow text are dropped
                    // before any row is built.
                    channels.filter { it.permissions.allowText }.forEach { channel ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { onChannelSelected(channel.id) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The name takes the remaining width, so the arrow stays at the right
                            // edge even for long names.
                            Text(channel.name, modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp)
                            Text("→", color = colors.textSecondary, fontSize = 14.sp)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // End arrangement pushes the cancel text to the right-hand side of the dialog.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text(
                        "Отмена",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onDismiss)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
