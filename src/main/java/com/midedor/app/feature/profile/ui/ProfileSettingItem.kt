/*
 * Draws one tappable settings row for the profile screen. The whole row is a single click target
 * that calls onClick. It is clipped to the card shape and filled with the theme surface colour.
 * Inside it sit the icon square, the label and an optional chevron, left to right and vertically
 * centred. Colours come from CalmSpeechTheme unless the caller passes textColor.
 */
package com.midedor.app.feature.profile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.ShapeTokens

/**
 * One row of the profile settings: icon on a tinted 36 dp square ([iconTint] is that square's
 * colour, [iconColor] the icon's), label, trailing chevron.
 */
@Composable
fun ProfileSettingItem(
    icon: ImageVector,
    iconTint: Color,
    iconColor: Color,
    text: String,
    onClick: () -> Unit,
    textColor: Color = CalmSpeechTheme.colors.textPrimary,
    showChevron: Boolean = true,
) {
    val colors = CalmSpeechTheme.colors
    // Clip comes before background and clickable, so the fill and the press ripple both stay
    // inside the card's rounded corners. Padding comes last, so the padded area is still part of
    // the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ShapeTokens.Card)
            .background(colors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(iconTint),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks the icon as decorative, so the label text alone
            // carries the row's meaning for accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
        }
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the label all the width left after the icon square and spacer. The
        // chevron is measured first, so a long label wraps instead of pushing the chevron off the
        // row.
        Text(text = text, color = textColor, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (showChevron) {
            // The auto-mirrored arrow points left in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.textSecondary,
            )
        }
    }
}
