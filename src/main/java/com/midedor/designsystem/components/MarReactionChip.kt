package com.midedor.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.MarTheme

/** Maps known reaction emojis to RU names. Unknown emoji falls
 *  back to literal text — never throws. */
private fun emojiNameRu(emoji: String): String = when (emoji) {
    "❤", "❤️" -> "Сердце"
    "👍" -> "Палец вверх"
    "👎" -> "Палец вниз"
    "😂" -> "Смех"
    "😢" -> "Грусть"
    "😮" -> "Удивление"
    "🔥" -> "Огонь"
    "🎉" -> "Праздник"
    "👏" -> "Аплодисменты"
    "🙏" -> "Благодарность"
    else -> "Реакция $emoji"
}

/** Russian plural for "vote/голос". Three forms (one, few, many):
 *  - 1, 21, 31, … → голос (single)
 *  - 2-4, 22-24, 32-34, … → голоса (few)
 *  - everything else → голосов (many) */
private fun votesWordRu(count: Int): String {
    // Kotlin's % keeps the sign of the dividend, so a negative count never matches the first two
    // branches and gets "голосов".
    val mod10 = count % 10
    val mod100 = count % 100
    return when {
        // mod100 != 11 keeps 11, 111 and so on on "голосов", while 21 and 101 get "голос".
        mod10 == 1 && mod100 != 11 -> "голос"
        // Excludes the teens 12..14, so 22 gives "голоса" but 112 gives "голосов".
        mod10 in 2..4 && (mod100 < 12 || mod100 >= 15) -> "голоса"
        else -> "голосов"
    }
}

/**
 * Compact reaction pill rendered under a message — `❤️ 3`. Tapping
 * calls [onClick].
 *
 * **Two-state visual coding** — not color only:
 *  - `isMine = false` → neutral surface, text-secondary count.
 *  - `isMine = true`  → primary-tinted background + primary border +
 *                       primary count text. Reads as "pressed/toggled".
 */
@Composable
fun MarReactionChip(
    emoji: String,
    count: Int,
    isMine: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val colors = MarTheme.colors
    val background = if (isMine) colors.primary.copy(alpha = 0.15f) else colors.surface
    val border = if (isMine) colors.primary else colors.border

    // A11y: emoji + count are non-textual. The screen reader needs a
    // human label ("Сердце, 3 голоса") instead of the raw emoji.
    val a11yLabel = buildString {
        append(emojiNameRu(emoji))
        append(", ")
        append(count); append(' '); append(votesWordRu(count))
        if (isMine) append(" (вы голосовали)")
    }

    // Modifier order matters here. clip comes before background and clickable so the fill and the
    // ripple follow the rounded shape. padding comes last so the whole padded pill is tappable and
    // sits inside the border.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .border(1.dp, border, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds both Text children into this node, so only this label is
                // read, not the raw emoji and number.
                contentDescription = a11yLabel
                this.role = Role.Button
            }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = emoji,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = if (isMine) colors.primary else colors.textSecondary,
        )
    }
}
