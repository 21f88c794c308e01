/*
 * Draws an avatar clipped to a circle or rounded square over a linear gradient, showing either a
 * photo loaded through Coil or the name's uppercased first character. The gradient comes from the
 * caller if given, else a fixed pair for doctors, else one of four pairs picked from the name's
 * hash, so a given name keeps the same colors. The AvatarSize value sets the box size, the
 * initial's font size and the image request size.
 */
package com.midedor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.midedor.designsystem.CalmColors

/**
 * Avatar: photo (if imageUrl provided) or gradient circle with initial as fallback.
 * Uses Coil for async image loading.
 */
@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    size: AvatarSize = AvatarSize.MEDIUM,
    isDoctor: Boolean = false,
    isCircle: Boolean = true,
    gradientColors: List<Color>? = null
) {
    // An explicit gradientColors list wins even when isDoctor is true.
    val gradient = gradientColors ?: when {
        isDoctor -> listOf(CalmColors.primary, CalmColors.secondary)
        else -> {
            val gradients = listOf(
                listOf(CalmColors.accentWarm, Color(0xFFD4956A)),    // warm
                listOf(CalmColors.voice, Color(0xFF4890B5)),          // blue
                listOf(CalmColors.primary, CalmColors.secondary),
                listOf(CalmColors.secondary, CalmColors.primary),
            )
            // The remainder of a negative hash is negative, so abs keeps the index in 0..3; for
            // example a hash of -7 gives -3, so index 3.
            val index = kotlin.math.abs(name.hashCode() % gradients.size)
            gradients[index]
        }
    }

    val shape = if (isCircle) CircleShape else RoundedCornerShape(16.dp)
    // An empty name shows "?" and, with hash 0, gets the first gradient.
    val initial = name.firstOrNull()?.uppercase() ?: "?"
    val context = LocalContext.current
    // Twice the dp value, never below 64: MEDIUM (36) requests 72, SMALL and COMMENT (32) request
    // 64.
    val sizePx = (size.dp.value * 2).toInt().coerceAtLeast(64)

    Box(
        modifier = modifier
            .size(size.dp)
            .clip(shape)
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center
    ) {
        // The gradient background stays behind the image, so it shows until the photo loads.
        if (imageUrl != null) {
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .crossfade(true)
                    .size(sizePx)
                    .build(),
                contentDescription = name,
                modifier = Modifier.size(size.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = initial,
                color = Color.White,
                fontSize = size.fontSize.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
