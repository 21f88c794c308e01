package com.midedor.designsystem.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.designsystem.components.MarMessageBubble

/**
 * Catalog samples for each MarMessageBubble variant. As a ColumnScope extension it only runs
 * inside a caller's Column, which stacks the bubbles.
 */
@Composable
internal fun ColumnScope.MessageBubblesSection() {
    // Only the incoming samples (isOwn = false) pass senderName; the own ones leave it out.
    MarMessageBubble(
        body = MarMessageBubble.Variant.Text("Добро пожаловать в чат!"),
        isOwn = false,
        timestamp = "10:01",
        senderName = "Светлана"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        body = MarMessageBubble.Variant.Text("Спасибо, очень рада!"),
        isOwn = true,
        timestamp = "10:02"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        body = MarMessageBubble.Variant.Image(contentDescription = "котик", width = 200, height = 130),
        isOwn = false,
        timestamp = "10:03",
        senderName = "Светлана",
        caption = "Наш котик :)"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        body = MarMessageBubble.Variant.Video(contentDescription = "упражнение", durationSeconds = 42, width = 200, height = 130),
        isOwn = true,
        timestamp = "10:04"
    )
    Spacer(Modifier.height(4.dp))
    MarMessageBubble(
        body = MarMessageBubble.Variant.Audio(durationSeconds = 7),
        isOwn = false,
        timestamp = "10:05",
        senderName = "Пользователь"
    )
    Spacer(Modifier.height(4.dp))
    // Timestamps are plain display strings, so this "10:00" bubble still renders last. Screen
    // order follows call order.
    MarMessageBubble(
        body = MarMessageBubble.Variant.System("Пользователь присоединился к каналу"),
        isOwn = false,
        timestamp = "10:00"
    )
}
