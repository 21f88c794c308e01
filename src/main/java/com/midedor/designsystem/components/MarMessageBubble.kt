/*
 * Renders one chat message as a Compose bubble for five content kinds declared as a sealed
 * interface, together with a private helper that builds its spoken label. The composable handles
 * system messages first: it draws centered full-width text and returns. For every other kind it
 * chooses colors from isMine and builds the accessibility label through synthesizeBubbleLabel. It
 * then draws a full-width row that pushes a width-capped column to the end or the start. That
 * column holds an optional sender name, the variant body, an optional caption and the timestamp.
 * Because semantics are merged on the outer container, screen readers announce only the
 * synthesized label, never the child texts.
 */
package com.midedor.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.MarTheme
import com.midedor.designsystem.ShapeTokens

/**
 * Chat message bubble.
 *
 * Polymorphic on [Variant].
 */
object MarMessageBubble {
    /** Bubble body. */
    sealed interface Variant {
        /** Plain text body. */
        data class Text(val body: String) : Variant

        /** Inline image thumbnail. */
        data class Image(
            val thumbnailLabel: String,
            val width: Int = 200,
            val height: Int = 150,
        ) : Variant

        /** Inline video thumbnail with duration. */
        data class Video(
            val thumbnailLabel: String,
            val durationSec: Int,
            val width: Int = 200,
            val height: Int = 150,
        ) : Variant

        /** Voice note with its duration. */
        data class Audio(val durationSec: Int) : Variant

        /** System message text. */
        data class System(val text: String) : Variant
    }

}

/**
 * Единый компонент пузыря сообщения: align start/end, bg primary/surface,
 * радиус 16dp, inner padding 8/12, max-width 280dp.
 *
 * **Типы контента**:
 *  - [MarMessageBubble.Variant.Text] — обычный текст.
 *  - [MarMessageBubble.Variant.Image] — плейсхолдер с размерами.
 *  - [MarMessageBubble.Variant.Video] — плейсхолдер с длительностью.
 *  - [MarMessageBubble.Variant.Audio] — иконка микрофона и длительность.
 *  - [MarMessageBubble.Variant.System] — системное событие —
 *    центрированный текст без бабла.
 *
 * **A11y**: [synthesizeBubbleLabel] возвращает полное русское описание
 * сообщения — "Вы в 14:03: привет, как дела" / "Собеседник в 14:04:
 * фото" / и т.д. Оно подклеивается в `semantics { contentDescription = ... }`;
 * mergeDescendants превращает всех детей баббла в один a11y-узел —
 * пользователь услышит одну фразу вместо серии из N элементов.
 */
@Composable
public fun MarMessageBubble(
    variant: MarMessageBubble.Variant,
    isMine: Boolean,
    timestamp: String,
    modifier: Modifier = Modifier,
    senderName: String? = null,
    caption: String? = null,
) {
    val colors = MarTheme.colors

    // System messages leave early, so they never get the bubble shape, sender name, caption or
    // timestamp. For them isMine, timestamp, senderName and caption are ignored.
    if (variant is MarMessageBubble.Variant.System) {
        // The label is built here instead of through synthesizeBubbleLabel, which returns an empty
        // body for System and would produce text such as "Вы в 14:03: ".
        val systemLabel = "Системное сообщение: ${variant.text}"
        Box(
            modifier = modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = true) {
                    contentDescription = systemLabel
                }
                .padding(horizontal = 0.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = variant.text,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Without this return the regular bubble would also be drawn below the system text.
        return
    }

    // Own messages sit on primary with white text. Others sit on surface with textPrimary, and
    // that same foreground is reused for the body, the caption and the timestamp.
    val bubbleBg = if (isMine) colors.primary else colors.surface
    val bubbleFg = if (isMine) Color.White else colors.textPrimary
    val a11yLabel = synthesizeBubbleLabel(
        variant = variant,
        isMine = isMine,
        timestamp = timestamp,
        senderName = senderName,
        caption = caption,
    )

    // The row fills the width so that Arrangement.End or Start can push the narrower bubble to one
    // side. The semantics come before the padding, so the merged node also covers the padded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                contentDescription = a11yLabel
            }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The clip comes before the background so the fill follows ShapeTokens.ChatBubble. Own
        // bubbles get a 0dp border and therefore no outline. The padding sits inside widthIn, so
        // content gets at most 280 − 2×12 = 256dp, and a default 200dp image fits within that.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(ShapeTokens.ChatBubble)
                .background(bubbleBg)
                .border(
                    width = if (isMine) 0.dp else 1.dp,
                    color = colors.border,
                    shape = ShapeTokens.ChatBubble,
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The sender name appears only on other people's messages. For own ones it is dropped
            // even when it is passed in.
            if (senderName != null && !isMine) {
                Text(
                    text = senderName,
                    color = colors.primary,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
            }

            // The when covers the sealed interface exhaustively, so a new Variant needs a branch
            // both here and in synthesizeBubbleLabel.
            when (val v = variant) {
                is MarMessageBubble.Variant.Text -> Text(
                    text = v.body,
                    color = bubbleFg,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is MarMessageBubble.Variant.Image -> Box(
                    modifier = Modifier
                        .width(v.width.dp)
                        .height(v.height.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.border),
                    contentAlignment = Alignment.Center,
                ) {
                    // The "IMG" text is visual only. Because descendants are merged, a screen
                    // reader says "фото" from the synthesized label instead.
                    Text(
                        text = "IMG ${v.thumbnailLabel}",
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                is MarMessageBubble.Variant.Video -> Box(
                    modifier = Modifier
                        .width(v.width.dp)
                        .height(v.height.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.border),
                    contentAlignment = Alignment.Center,
                ) {
                    // The duration is shown as raw seconds with no minute formatting, so
                    // durationSec = 95 renders as "▶ 95s".
                    Text(
                        text = "▶ ${v.durationSec}s",
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                is MarMessageBubble.Variant.Audio -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The glyph has no explicit color and takes the default text color instead of
                    // bubbleFg.
                    Text(
                        text = "\uD83C\uDFA4",  // emoji mic
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "${v.durationSec}s",
                        color = bubbleFg,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is MarMessageBubble.Variant.System -> { /* уже отрисовано выше */ }
            }

            // The caption is checked only for null, so an empty string still adds the 4dp spacer
            // and an empty Text, although synthesizeBubbleLabel leaves it out of the label.
            if (caption != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = caption,
                    color = bubbleFg.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(2.dp))
            // Alignment.End places the timestamp at the right edge of the column, which wraps its
            // widest child up to the 280dp cap.
            Text(
                text = timestamp,
                modifier = Modifier.align(Alignment.End),
                color = bubbleFg.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Синтезирует полное русское описание сообщения для a11y. Порядок:
 * автор / время / тип содержимого / caption.
 */
private fun synthesizeBubbleLabel(
    variant: MarMessageBubble.Variant,
    isMine: Boolean,
    timestamp: String,
    senderName: String?,
    caption: String?,
): String {
    // isMine takes precedence over senderName. A null name for someone else falls back to
    // "Собеседник".
    val who = if (isMine) "Вы" else (senderName ?: "Собеседник")
    // The System branch returns an empty string and is only reached if the function is called
    // directly, because the composable returns before calling it for System.
    val body = when (val v = variant) {
        is MarMessageBubble.Variant.Text -> v.body
        is MarMessageBubble.Variant.Image -> "фото"
        is MarMessageBubble.Variant.Video -> "видео, ${v.durationSec} сек"
        is MarMessageBubble.Variant.Audio -> "голосовое сообщение, ${v.durationSec} сек"
        is MarMessageBubble.Variant.System -> ""
    }
    // For example, isMine = false, senderName = null, timestamp = "14:04" and an Image variant
    // give "Собеседник в 14:04: фото".
    val base = "$who в $timestamp: $body"
    // A caption is appended only when it is non-null and non-empty: caption "на море" turns the
    // example above into "Собеседник в 14:04: фото. Подпись: на море".
    return if (!caption.isNullOrEmpty()) "$base. Подпись: $caption" else base
}
