/*
 * Draws one square tile of the video attachment grid for a given grid index. Index 0 is a gradient
 * record tile and index 1 opens the video picker. Every later index maps to mediaItems at index
 * minus two and shows a thumbnail, a play badge and a selection badge numbered by order in
 * selectedItems. Indices past the end of mediaItems draw empty placeholder tiles that also open
 * the picker. Taps go straight to the constructor callbacks, and the cell keeps no state of its
 * own.
 */
package app.gallery2

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.screens.AppColors
import app.ui.screens.RecordAccent
import app.ui.screens.SelectionAccent
import app.ui.screens.SelectionOverlay
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest

internal class MediaItemCell(
    private val onRecordVideoCircle: () -> Unit,
    private val colors: AppColors,
    private val onPickVideo: () -> Unit,
    private val mediaItems: List<GalleryMediaItem>,
    private val selectedItems: List<GalleryMediaItem>,
    private val onToggleItem: (GalleryMediaItem) -> Unit,
    private val context: Context
) {
    @Composable
    fun Content(index: Int) {
        // The two fixed tiles take indices 0 and 1, so grid and media positions differ by two in
        // the else branch.
        when (index) {
            0 -> {
                // clip comes before background and clickable, so the gradient fill and the press
                // ripple both keep the 4 dp rounded corners. The test tag lets UI tests locate
                // this tile.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(
                            brush = Brush.linearGradient(
                                listOf(RecordAccent.copy(alpha = 0.9f), RecordAccent.copy(alpha = 0.65f))
                            )
                        )
                        .testTag("attachment_video_record_circle")
                        .clickable(onClick = onRecordVideoCircle),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = getVideocamIcon(),
                            contentDescription = "Видео-кружочек",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White
                        )
                        Text(
                            text = "Кружочек",
                            color = Color.White.copy(alpha = 0.92f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            1 -> {
                // Same square, rounded shape as the record tile, but on a half-transparent surface
                // colour; a tap runs onPickVideo instead of the record callback.
                Box(
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colors.surface.copy(alpha = 0.5f))
                        .testTag("attachment_video_all_videos")
                        .clickable(onClick = onPickVideo),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = getVideocamIcon(),
                            contentDescription = "Все видео",
                            modifier = Modifier.size(22.dp),
                            tint = colors.onSurface.copy(alpha = 0.85f)
                        )
                        Text(
                            text = "Все видео",
                            color = colors.onSurface.copy(alpha = 0.85f),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
            else -> {
                // Example: index 5 gives itemIndex 3, the fourth media item; with only three items
                // it falls through to the placeholder branch.
                val itemIndex = index - 2
                // Guards against grid indices beyond the list, which occur whenever the grid
                // declares more cells than mediaItems.size plus two.
                if (itemIndex < mediaItems.size) {
                    // Selection is matched by uri alone, so an item counts as selected even if the
                    // selected copy has a different isVideo flag.
                    val item = mediaItems[itemIndex]
                    // 1-based position of the item in the selection, null when not selected
                    val position = selectedItems.indexOfFirst { currentItem -> currentItem.uri == item.uri }
                            .let { if (it < 0) null as Int? else it + 1 }
                    // Example: with selectedItems [A, B], B's tile gets indexOfFirst 1 and
                    // position 2; an unselected item gets -1, so position is null.
                    val isSelected = position != null

                    // Tapping anywhere on the tile calls onToggleItem. Badge numbers change only
                    // through the selectedItems list this cell receives.
                    Box(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onToggleItem(item) }
                    ) {
                        // VideoFrameDecoder is set for every item regardless of isVideo and pulls
                        // a frame from the Uri. Crop fills the square and trims the longer side.
                        AsyncImage(
                            model = ImageRequest.Builder(context)
                                .data(item.uri)
                                .decoderFactory(VideoFrameDecoder.Factory())
                                .crossfade(true)
                                .build(),
                            contentDescription = "Видео",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // Drawn after the thumbnail so it tints it; the badges come later in the
                        // Box and stay untinted.
                        if (isSelected) {
                            Box(modifier = Modifier.matchParentSize().background(SelectionOverlay))
                        }
                        // The play badge in the bottom-right corner is drawn for every item, not
                        // only those with isVideo set.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(4.dp)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.55f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = getPlayArrowIcon(),
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = Color.White
                            )
                        }
                        // Selection ring in the top-right corner: filled with SelectionAccent when
                        // selected, otherwise a translucent dark circle, always with a white 1.5
                        // dp border.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(4.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(if (isSelected) SelectionAccent else Color.Black.copy(alpha = 0.35f))
                                .border(1.5.dp, Color.White, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // Testing position rather than isSelected lets Kotlin smart-cast it to
                            // Int. An unselected item shows an empty ring.
                            if (position != null) {
                                Text(
                                    text = position.toString(),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                } else {
                    // Placeholder tile with no content that still opens the video picker on tap.
                    Box(
                        modifier = Modifier
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .background(colors.surface.copy(alpha = 0.3f))
                            .clickable(onClick = onPickVideo)
                    )
                }
            }
        }
    }
}
