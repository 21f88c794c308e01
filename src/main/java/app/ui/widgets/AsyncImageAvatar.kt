/*
 * Draws a circular avatar filled with a gradient picked from the name's hash code, then shows
 * either the image loaded from imageUrl or the name's first letter in white. In dark mode the
 * gradient list holds one entry, so every name gets the same gradient; in light mode a name maps
 * to one of four. The image request is sized from the badge variant's avatar size, doubled and
 * raised to at least 64.
 */
package app.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.ui.screens.ConnectionColors

/**
 * Аватар с фолбэком на букву и градиентом.
 */
@Composable
fun drawAvatar(
    name: String,
    modifier: Modifier = Modifier,
    imageUrl: String?,
    size: BadgeVariant,
    isDark: Boolean = false,
    isLoaded: Boolean = true,
    customColors: List<Color>? = null,
) {
    // Градиенты для светлой и тёмной темы
    val gradients = if (isDark) listOf(
        listOf(ConnectionColors.GradientStart, ConnectionColors.GradientEnd),
    ) else listOf(
        listOf(ConnectionColors.AccentPrimary, Color(0xFFD4956A)),
        listOf(ConnectionColors.AccentSecondary, Color(0xFF4890B5)),
        listOf(ConnectionColors.GradientStart, ConnectionColors.GradientEnd),
        listOf(ConnectionColors.GradientEnd, ConnectionColors.GradientStart),
    )
    
    val gradient = run {
        // Masking with 0x7FFFFFFF clears the sign bit so a negative hash still gives a valid
        // index: a hash of -5 becomes 2147483643, and 2147483643 % 4 = 3. With one dark gradient
        // the index is always 0.
        val index = (name.hashCode() and 0x7FFFFFFF) % gradients.size
        gradients[index]
    }
    
    // An empty name has no first character and falls back to "?".
    val firstLetter = name.firstOrNull()
        ?.toString()
        ?.uppercase()
        ?: "?"
    
    val context = LocalContext.current
    
    // Request twice the display size, but at least 64 px.
    val reqSize = maxOf(64, (size.avatarSize.value * 2).toInt())
    
    // Clipping comes before the background, so the gradient is painted inside the circle and stays
    // visible wherever the image has not been drawn.
    Box(
        modifier = modifier
            .size(size.avatarSize)
            .clip(CircleShape)
            .background(brush = Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center
    ) {
        // Any non-null URL takes the image branch, and the letter is shown only when imageUrl is
        // null.
        if (imageUrl != null) {
            // A 40-dp badge gives a request size of 80, while a 24-dp badge gives 48, which is
            // raised to 64.
            val request = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .size(reqSize)
                .build()
            
            // The name doubles as the accessibility description of the image.
            AsyncImage(
                model = request,
                contentDescription = name,
                modifier = Modifier.size(size.avatarSize),
                contentScale = E0.k_2.a,
            )
        } else {
            Text(
                text = firstLetter,
                color = Color.White,
                fontSize = size.fontSize.sp,
                fontWeight = U0.k_2.s,
            )
        }
    }
}
