/*
 * Renders chat image messages in Compose: a fixed 220dp thumbnail bubble that opens a full-screen
 * dialog of the same image when tapped, plus optional metadata and caption rows sized by the
 * user's UI scale factor. The only shared state is a remembered flag in the bubble. The tap sets
 * it, the viewer's onDismiss clears it, and the viewer is composed only while it is true and the
 * reference is non-blank. Both images load through Coil's AsyncImage: the thumbnail is decoded at
 * a capped size and cropped, while the full view is fitted whole.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors

@Composable
fun ImageBubbleContent(mediaUrl: String?) {
    val context = LocalContext.current
    // A null URL stays null here, so a missing URL reaches the placeholder icon branch.
    val stableMediaRef = mediaUrl?.let { normalizeMediaUrl(it) }
    val bubbleShape = RoundedCornerShape(16.dp)
    // The flag survives recomposition but resets to closed whenever the bubble leaves composition.
    var fullscreenOpen by remember { mutableStateOf(false) }
    // Shadow comes before clip so the shadow is drawn outside the rounded corners while content is
    // cut to them. The click is disabled for a null or blank reference, so tapping the placeholder
    // does nothing.
    Box(
        modifier = Modifier
            .size(220.dp, 220.dp)
            .shadow(2.dp, bubbleShape)
            .clip(bubbleShape)
            .background(CalmColors.Border.copy(alpha = 0.3f))
            .clickable(enabled = !stableMediaRef.isNullOrBlank()) { fullscreenOpen = true },
        contentAlignment = Alignment.Center
    ) {
        if (!stableMediaRef.isNullOrBlank()) {
            // size(600) asks Coil to decode at about 600 pixels rather than full resolution, which
            // is enough for a 220dp cropped thumbnail.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(stableMediaRef)
                    .crossfade(true)
                    .size(600)
                    .build(),
                contentDescription = "Image",
                modifier = Modifier.fillMaxSize().clip(bubbleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Filled.Image, null, modifier = Modifier.size(48.dp), tint = Color.White.copy(0.7f))
        }
    }

    // The blank check is repeated so the viewer is only ever given a non-blank URL. The dialog
    // opens in its own window rather than inside the bubble's Box.
    if (fullscreenOpen && !stableMediaRef.isNullOrBlank()) {
        FullscreenImageViewer(stableMediaRef, onDismiss = { fullscreenOpen = false })
    }
}

@Composable
fun MediaMetadataSummaryRow(summary: String?, metaColor: Color) {
    // Sizes scale linearly; for example, a factor of 1.2 gives 12sp text on a 14.4sp line height.
    val scale = LocalUIScalePreference.current.value.factor
    val s = summary?.trim().orEmpty()
    // A null or whitespace-only summary emits nothing, not even the spacer.
    if (s.isEmpty()) return
    Spacer(Modifier.height(3.dp))
    Text(s, fontSize = (10 * scale).sp, lineHeight = (12 * scale).sp, color = metaColor)
}

@Composable
fun MediaCaption(content: String?, textColor: Color, onTagClick: (String) -> Unit) {
    val t = content?.trim().orEmpty()
    if (t.isEmpty()) return
    // The scale is read only after the early return. A factor of 1.5 yields 21sp text on a 30sp
    // line.
    val scale = LocalUIScalePreference.current.value.factor
    Spacer(Modifier.height(6.dp))
    Text(
        text = buildRichMessageText(t, textColor, onTagClick),
        style = TextStyle(fontSize = (14 * scale).sp, lineHeight = (20 * scale).sp)
    )
}

@Composable
fun FullscreenImageViewer(url: String, onDismiss: () -> Unit) {
    // The dialog fills the screen because platform default width is off. Outside-click dismissal
    // is off and back press still closes it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // A tap anywhere on the black backdrop dismisses. A null indication removes the ripple,
        // and the interaction source is remembered so it persists across recompositions.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.Center
        ) {
            val context = LocalContext.current
            // ContentScale.Fit shows the whole image inside the screen, leaving black bars where
            // the aspect ratios differ.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(url)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            // The close button is declared after the image so it draws on top. statusBarsPadding
            // keeps it below the status bar.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Закрыть",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White
                )
            }
        }
    }
}
