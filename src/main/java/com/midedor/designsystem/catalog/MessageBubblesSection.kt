/*
 * Renders sample chat bubbles in a column, one for each MarMessageBubble.Variant used here: text,
 * image, video, audio and system. Incoming and outgoing samples alternate. Each sample is followed
 * by a 4 dp spacer, except the last one. Timestamps are fixed strings, and the bubbles appear in
 * call order, not in timestamp order. As a ColumnScope extension, it can only be called inside a
 * Column.
 */
package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarMessageBubble

@Composable
internal fun ColumnScope.MessageBubblesSection() {
    // Only the incoming samples (isMine = false) pass senderName; the own ones leave it out.
    MarMessageBubble(
        variant = MarMessageBubble.Variant.Text("Добро пожаловать в чат!"),
        isMine = false,
        timestamp = "10:01",
        senderName = "Светлана"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        variant = MarMessageBubble.Variant.Text("Спасибо, очень рада!"),
        isMine = true,
        timestamp = "10:02"
    )
    Spacer(Modifier.height(4.dp))
    // This is the only sample that passes a caption. It goes with an image variant sized 200 by
    // 130.
    MarMessageBubble(
        variant = MarMessageBubble.Variant.Image(thumbnailLabel = "котик", width = 200, height = 130),
        isMine = false,
        timestamp = "10:03",
        senderName = "Светлана",
        caption = "Наш котик :)"
    )
    Spacer(Modifier.height(4.dp))
    // The video uses the same 200 by 130 size as the image and adds durationSec = 42.
    MarMessageBubble(
        variant = MarMessageBubble.Variant.Video(thumbnailLabel = "упражнение", durationSec = 42, width = 200, height = 130),
        isMine = true,
        timestamp = "10:04"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        variant = MarMessageBubble.Variant.Audio(durationSec = 7),
        isMine = false,
        timestamp = "10:05",
        senderName = "Пользователь"
    )
    Spacer(Modifier.height(4.dp))
    // The system notice has the earliest timestamp, 10:00, but is drawn last because placement
    // follows call order.
    MarMessageBubble(
        variant = MarMessageBubble.Variant.System("Пользователь присоединился к каналу"),
        isMine = false,
        timestamp = "10:00"
    )
}
