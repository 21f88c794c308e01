/*
 * Renders a compact, clickable quote of a replied-to message inside a chat bubble, laid out as a
 * row of a colored stripe, an author-and-text column and an optional media thumbnail. The isOwn
 * flag switches every color between translucent white, for the sender's own bubbles, and theme
 * colors. Font sizes follow the UI scale preference, and whether a thumbnail is drawn also sets
 * the stripe height. Tapping anywhere on the card calls onClick.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest

import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors

/**
 * Compact reply-to quote inside a chat bubble.
 * Colored left stripe, author name, message text and an optional media thumbnail.
 */
@Composable
fun ReplyQuoteCard(
    quote: ReplyQuote,
    isOwn: Boolean,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The user's UI scale factor multiplies each 12sp font size below, so a factor of 1.25 gives
    // 15sp text.
    val fontScale = LocalUIScalePreference.current.value.factor
    val colors = CalmSpeechTheme.colors

    // A thumbnail appears only for image or video quotes with a non-empty mediaUrl; any other
    // type, or a null or empty URL, gives a text-only card and a 32dp stripe instead of 40dp.
    val hasThumb = (quote.type == "image" || quote.type == "video") && !quote.mediaUrl.isNullOrEmpty()

    // Only the right-hand corners are rounded, so the stripe sits flush against the square left
    // edge.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 8.dp, bottomEnd = 8.dp, bottomStart = 0.dp))
            .background(
                if (isOwn) Color.White.copy(alpha = 0.15f)
                else CalmColors.PrimaryAlpha08
            )
            .clickable(onClick = onClick)
            .padding(start = 0.dp), // no start padding for the stripe
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // colored stripe
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(if (hasThumb) 40.dp else 32.dp)
                .background(
                    if (isOwn) Color.White.copy(alpha = 0.5f)
                    else colors.primary
                )
        )

        // Weight 1f gives this column all the width left after the stripe and thumbnail, which
        // keeps the thumbnail at the right end.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = quote.authorName,
                color = if (isOwn) Color.White.copy(alpha = 0.8f) else colors.primary,
                fontSize = (12f * fontScale).sp,
                fontWeight = FontWeight.SemiBold
            )
            // The message text is cut to one line to keep the quote compact.
            Text(
                text = quote.text,
                color = if (isOwn) Color.White.copy(alpha = 0.6f) else colors.textSecondary,
                fontSize = (12f * fontScale).sp,
                maxLines = 1
            )
        }

        if (hasThumb) {
            val context = LocalContext.current
            // The video frame decoder factory lets Coil produce a still frame when mediaUrl points
            // to a video, so image and video quotes share one request.
            val imageRequest = ImageRequest.Builder(context)
                .data(quote.mediaUrl)
                .decoderFactory(VideoFrameDecoder.Factory())
                .crossfade(true)
                .build()
            AsyncImage(
                model = imageRequest,
                contentDescription = if (quote.type == "video") "Видео" else "Фото",
                modifier = Modifier
                    .padding(end = 6.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
