/*
 * Draws the two fixed cards that frame a methodology post: a hero header with the title, a
 * gradient accent bar and an author row, and a closing card with an optional line and a call
 * button. Both read their colors from CalmSpeechTheme.colors on each composition, so they follow
 * the active theme. Neither keeps state of its own; apart from the theme, everything they show
 * comes from their parameters or from fixed texts.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.dmSerifDisplay

/**
 * Header of the methodology post: title, accent bar and the author row. The name and subtitle are
 * fixed texts; authorName only feeds the avatar.
 */
@Composable
internal fun MethodologyHeroHeader(authorName: String, avatarUrl: String?) {
    val colors = CalmSpeechTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "О методике",
            color = colors.textPrimary,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dmSerifDisplay,
        )
        Spacer(Modifier.height(6.dp))
        // RoundedCornerShape(50) is a percentage, so the 3 dp bar gets fully rounded ends.
        Box(
            Modifier
                .width(60.dp)
                .height(3.dp)
                .background(
                    Brush.horizontalGradient(listOf(colors.primary, colors.secondary)),
                    RoundedCornerShape(50),
                )
        )
        Spacer(Modifier.height(16.dp))
        // CenterVertically lines up the two-line name column with the middle of the large avatar
        // rather than its top.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // isDoctor is always true here, so the header avatar gets the same doctor flag
            // whatever authorName holds; avatarUrl is passed on as is, null included.
            Avatar(name = authorName, imageUrl = avatarUrl, size = AvatarSize.LARGE, isDoctor = true)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Елена Смирнова",
                    color = colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Логопед, 30+ лет практики",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Closing card of the methodology post: the closing line and the booking-call button.
 */
@Composable
internal fun MethodologyCtaCard(closingText: String, callText: String) {
    val colors = CalmSpeechTheme.colors
    // Brush.linearGradient with no offsets runs from the top-left to the bottom-right corner of
    // the box; the 12 % and 10 % alphas keep the tint faint behind dark text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(colors.primary.copy(alpha = 0.12f), colors.accentWarm.copy(alpha = 0.1f))
                ),
                RoundedCornerShape(24.dp),
            ),
    ) {
        // CenterHorizontally centers the closing text; the button spans the full width anyway.
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty closing text is not rendered at all.
            if (closingText.isNotEmpty()) {
                Text(
                    text = closingText,
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
            }

            // The spacer is tied to the same check as the text, so with an empty closingText the
            // button sits right under the 24 dp padding with no extra gap.
            if (closingText.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
            }

            // The 24 dp button shape matches the card's own corner radius.
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = Color.White),
            ) {
                Icon(Icons.Filled.Phone, contentDescription = null)
                // With an empty callText only the phone icon is drawn, and its 8 dp spacer is
                // dropped too, so the icon stays centered in the button.
                if (callText.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(text = callText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
