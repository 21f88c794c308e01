/*
 * Renders a card with an optional fixed-height placeholder band above a padded column of up to
 * three texts. The title is always shown, then a subtitle and a caption, each only when non-null.
 * Font sizes and line heights are multiplied by textScale, and text colors come from the given
 * palette, while the band's tint comes from ConnectionColors.
 */
package app.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.screens.AppColors
import app.ui.screens.ConnectionColors

@Composable
fun ChannelCard(
    imageUrl: String?,
    textScale: Float,
    palette: AppColors,
    title: String,
    subtitle: String?,
    caption: String?,
) {
    Card {
        Column {
            // The band appears whenever imageUrl is non-null, but its value is not read here, so
            // any non-null string gives the same placeholder.
            if (imageUrl != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(ConnectionColors.imagePlaceholder.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fixed glyph centered in the 120dp band; its 28sp size is not multiplied by
                    // textScale, unlike the texts below.
                    Text("🖼", fontSize = 28.sp)
                }
            }
            Column(modifier = Modifier.padding(12.dp)) {
                // Sizes scale linearly: at textScale 1.5 the title is 16.5sp and the subtitle
                // 19.5sp.
                Text(
                    text = title,
                    color = palette.accent,
                    fontSize = (11 * textScale).sp,
                    fontWeight = FontWeight.Medium,
                )
                // Each optional text brings its own 2dp spacer, so a missing subtitle leaves no
                // gap before the caption.
                if (subtitle != null) {
                    Spacer(Modifier.height(2.dp))
                    // Clipped at two lines; the 17 to 13 line-height ratio holds at any scale.
                    Text(
                        text = subtitle,
                        color = palette.textPrimary,
                        fontSize = (13 * textScale).sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = (17 * textScale).sp,
                        maxLines = 2,
                    )
                }
                if (caption != null) {
                    Spacer(Modifier.height(2.dp))
                    // Allows one line more than the subtitle, with a 16 to 12 line-height ratio.
                    Text(
                        text = caption,
                        color = palette.textSecondary,
                        fontSize = (12 * textScale).sp,
                        lineHeight = (16 * textScale).sp,
                        maxLines = 3,
                    )
                }
            }
        }
    }
}
