/*
 * Shows the attachment chosen for the next message above the composer: a thumbnail, the display
 * name, a line saying how it will be sent, and a remove button. The bar picks its subtitle and
 * thumbnail by the PendingAttachment subtype. Removal is left to the caller through onRemove, so
 * the bar never changes what is attached.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.ui.chat.util.formatMediaSize
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.chat.PendingAttachment

/**
 * Preview row of the attachment picked for the next message: thumbnail, name, how it will be sent,
 * and a remove button.
 */
@Composable
fun ComposerAttachmentBar(
    attachment: PendingAttachment,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = CalmSpeechTheme.colors
    // The first padding is a margin outside the rounded background; the padding after background
    // is inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The thumbnail has a fixed 44 dp size, so the bar's height does not depend on the image.
        AttachmentThumbnail(attachment)
        Spacer(Modifier.width(10.dp))
        // The text column takes the width between the thumbnail and the remove button, so a long
        // name is cut with an ellipsis on one line.
        Column(Modifier.weight(1f)) {
            Text(
                text = attachment.displayName,
                color = colors.textPrimary,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // This when is an expression, so it must cover every PendingAttachment subtype. Only
            // files show their size; images and videos get a fixed label instead.
            val subtitle = when (attachment) {
                is PendingAttachment.Image -> "Будет отправлено как фото"
                is PendingAttachment.Video -> "Будет отправлено как видео"
                is PendingAttachment.File -> formatMediaSize(attachment.sizeBytes)
            }
            Text(
                text = subtitle,
                color = colors.textSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // The tap is only reported to onRemove. The bar disappears only once the caller stops
        // passing this attachment.
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Close, contentDescription = "Убрать вложение", tint = colors.textSecondary)
        }
    }
}

/**
 * Draws a 44 dp thumbnail with rounded corners, chosen by attachment type. An image is loaded from
 * its uri and cropped to fill. A video passes its uri to AsyncImage too, under a white play icon.
 * A file shows an attach icon on a lightly tinted square.
 */
@Composable
private fun AttachmentThumbnail(attachment: PendingAttachment) {
    val size = 44.dp
    val shape = RoundedCornerShape(8.dp)
    when (attachment) {
        is PendingAttachment.Image -> AsyncImage(
            model = attachment.uri,
            contentDescription = null,
            modifier = Modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
        )
        is PendingAttachment.Video -> Box(
            modifier = Modifier.size(size).clip(shape),
            contentAlignment = Alignment.Center,
        ) {
            // The clip sits on the surrounding Box, so the image only needs its size here.
            AsyncImage(
                model = attachment.uri,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            // The play icon is drawn over the video preview so videos are told apart from images.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
        is PendingAttachment.File -> Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(CalmSpeechTheme.colors.primary.copy(alpha = 0.08f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.AttachFile,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = CalmSpeechTheme.colors.primary,
            )
        }
    }
}
