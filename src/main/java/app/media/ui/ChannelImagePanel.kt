/*
 * Shows imageUrl full screen on black, scaled to fit without cropping, with a round close button
 * in the top-right corner below the status bar. A tap anywhere on the backdrop and a tap on the
 * button both call onClose. The panel keeps no visibility state of its own, so removing it from
 * the screen is left to the caller's onClose.
 */
package app.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
* Fullscreen image viewer with close on tap.
*/
@Composable
fun ChannelImagePanel(imageUrl: String, onClose: () -> Unit) {
    // The backdrop click uses a remembered interaction source and a null indication, so tapping
    // shows no ripple; remember keeps the same source across recompositions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Read inside the composable scope because ImageRequest.Builder needs a Context.
        val context = LocalContext.current
        // Crossfade fades the image in once it has loaded; with a null content description,
        // accessibility services get no label for it.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(true)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // Close button
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(12.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // The 22dp icon sits centered in the 40dp circle, leaving 9dp on each side; the
            // button's own clickable takes its taps, so the same onClose runs either way.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Закрыть",
                modifier = Modifier.size(22.dp),
                tint = Color.White,
            )
        }
    }
}
