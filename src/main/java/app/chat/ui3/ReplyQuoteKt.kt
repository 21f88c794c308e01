/*
 * Draws the compact quote of a replied-to message as one clickable row. The row holds a thin
 * accent bar, the author name and one line of text, and a small thumbnail when the quote has image
 * or video media. isOwn switches the colours between translucent white, for own bubbles, and the
 * theme's accent and secondary colours. Text sizes follow the user's font scale setting.
 */
package app.chat.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import app.settings.LocalAppSettings
import app.ui.theme.LocalChatColors
import app.ui.theme.QuoteBackground
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest

@Composable
fun ReplyQuoteBlock(quote: ReplyQuote, isOwn: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The scale multiplies the 12sp base size, so a scale of 1.25 gives 15sp for both lines.
    val scale = LocalAppSettings.current.value.fontScale
    val colors = LocalChatColors.current
    val type = quote.type
    val mediaUrl = quote.mediaUrl
    // Media counts only when type is exactly "image" or "video" and the URL is not null or empty.
    // Anything else shows text only and uses the shorter 32dp bar.
    val hasMedia = ((type == "image" || type == "video") && !mediaUrl.isNullOrEmpty())

    val accentColor = if (isOwn) {
        Color.White.copy(alpha = 0.5f)
    } else {
        colors.accent
    }

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp))
            .background(if (isOwn) Color.White.copy(alpha = 0.15f) else QuoteBackground)
            .clickable(onClick = onClick)
            .padding(start = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Телеграм-style: тонкая вертикальная полоса слева (3dp)
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(if (hasMedia) 40.dp else 32.dp)
                .background(accentColor)
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(
                text = quote.authorName,
                fontSize = (12 * scale).sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isOwn) Color.White.copy(alpha = 0.8f) else colors.accent
            )
            // Long quote text is cut to a single line.
            Text(
                text = quote.text,
                fontSize = (12 * scale).sp,
                maxLines = 1,
                color = if (isOwn) Color.White.copy(alpha = 0.6f) else colors.secondaryText
            )
        }

        if (hasMedia) {
            val context = LocalContext.current
            // The video frame decoder lets a video URL produce a still frame for the thumbnail. A
            // new request is built on each recomposition.
            val request = ImageRequest.Builder(context)
                .data(mediaUrl)
                .decoderFactory(VideoFrameDecoder.Factory())
                .crossfade(true)
                .build()

            // The description is chosen from the type, and the image is cropped into a 36dp square
            // with rounded corners.
            AsyncImage(
                model = request,
                contentDescription = if (type == "video") "Видео" else "Фото",
                modifier = Modifier
                    .padding(end = 6.dp)
                    .size(36.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
