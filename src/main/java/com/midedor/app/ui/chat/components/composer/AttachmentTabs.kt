/*
 * Builds the photo and video tabs of an attachment panel around a shared three-column grid. Each
 * tab reads recent device media through loadRecentMedia, the video tab keeps only the videos, and
 * the items go to AttachmentMediaGrid together with two action tiles and the current selection.
 * The caller owns the selection: tiles report taps through onToggleItem and only display the
 * position each item holds in selectedItems. AttachmentTab and AttachmentFileRow are separate
 * building blocks for the tab bar and the file tab.
 */
package com.midedor.app.ui.chat.components.composer

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.CalmSpeechColors

/**
 * One recent image or video from the device gallery. Selection lookups match uri only.
 */
data class GalleryMediaItem(
    val uri: Uri,
    val isVideo: Boolean,
)

/** One tab of [AttachmentTabBar]: icon over label, tinted with primary while selected. */
@Composable
internal fun AttachmentTab(
    colors: CalmSpeechColors,
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * Icon and label share one tint, and the label also turns semibold, so a selected tab differs
     * in both color and weight.
     */
    val tint = if (selected) colors.primary else colors.textSecondary
    /**
     * The caller's modifier comes first, so a weight set by the tab bar sizes the tab before the
     * click area and padding are added.
     */
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = tint)
        Text(
            label,
            color = tint,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** An action row of the file tab: tinted icon square, title and subtitle. */
@Composable
internal fun AttachmentFileRow(
    colors: CalmSpeechColors,
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A square 44 dp box with 12 dp corners holds the icon; the caller chooses both the box
        // background and the icon tint.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description, so the title beside it carries the meaning for screen
            // readers.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconTint)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = colors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Photo tab: a camera tile, an "all photos" tile (system picker), then the recent gallery items,
 * which toggle into the selection.
 */
@Composable
internal fun AttachmentGalleryTab(
    colors: CalmSpeechColors,
    onPickImage: () -> Unit,
    onPickCamera: () -> Unit,
    selectedItems: List<GalleryMediaItem>,
    onToggleItem: (GalleryMediaItem) -> Unit,
) {
    val context = LocalContext.current
    // The gallery tab passes every loaded item to the grid, videos included; only the video tab
    // filters the list.
    val items = loadRecentMedia(context)
    // Only the camera tile is accented. The second tile receives colors, which ActionTile reads
    // for its non-accent background and text.
    AttachmentMediaGrid(
        firstTile = { ActionTile(Icons.Filled.PhotoCamera, "Камера", true, "attachment_gallery_camera", onPickCamera) },
        secondTile = { ActionTile(Icons.Filled.Photo, "Все фото", false, "attachment_gallery_all_photos", onPickImage, colors) },
        mediaItems = items,
        selectedItems = selectedItems,
        onToggleItem = onToggleItem,
        onEmptyTile = onPickImage,
        colors = colors,
        context = context,
    )
}

/**
 * Video tab: a record-circle tile, an "all videos" tile (system picker), then the recent videos,
 * which toggle into the selection.
 */
@Composable
internal fun AttachmentVideoTab(
    colors: CalmSpeechColors,
    onPickVideo: () -> Unit,
    onRecordVideoCircle: () -> Unit,
    selectedItems: List<GalleryMediaItem>,
    onToggleItem: (GalleryMediaItem) -> Unit,
) {
    val context = LocalContext.current
    val items = loadRecentMedia(context)
    // The video filter is recomputed only when the item list changes.
    val videoItems = remember(items) { items.filter { it.isVideo } }
    // Empty cells here open the video picker; in the gallery tab they open the image picker.
    AttachmentMediaGrid(
        firstTile = { ActionTile(Icons.Filled.Videocam, "Кружочек", true, "attachment_video_record_circle", onRecordVideoCircle) },
        secondTile = { ActionTile(Icons.Filled.Videocam, "Все видео", false, "attachment_video_all_videos", onPickVideo, colors) },
        mediaItems = videoItems,
        selectedItems = selectedItems,
        onToggleItem = onToggleItem,
        onEmptyTile = onPickVideo,
        colors = colors,
        context = context,
    )
}

/**
 * Three-column grid: two action tiles, then the media items. At least seven media cells are laid
 * out; cells past the items are placeholders opening the system picker.
 */
@Composable
private fun AttachmentMediaGrid(
    firstTile: @Composable () -> Unit,
    secondTile: @Composable () -> Unit,
    mediaItems: List<GalleryMediaItem>,
    selectedItems: List<GalleryMediaItem>,
    onToggleItem: (GalleryMediaItem) -> Unit,
    onEmptyTile: () -> Unit,
    colors: CalmSpeechColors,
    context: Context,
) {
    // At least seven media cells are laid out, plus the two action tiles. For example, 3 items
    // give 7 + 2 = 9 cells, three full rows, and 12 items give 12 + 2 = 14 cells.
    val count = mediaItems.size.coerceAtLeast(7) + 2
    // The fixed 260 dp height makes the grid scroll within itself once its rows outgrow that
    // height.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Cells are built by index: 0 and 1 are the action tiles, and every later index is a media
        // tile or a placeholder.
        items(count) { index ->
            when (index) {
                0 -> firstTile()
                1 -> secondTile()
                else -> {
                    // The two action tiles shift the items: grid index 2 shows mediaItems[0].
                    val item = mediaItems.getOrNull(index - 2)
                    // A null item means the index lies past the media list, so the cell draws a
                    // translucent square that calls onEmptyTile.
                    if (item != null) {
                        MediaTile(item, selectedItems, onToggleItem, context)
                    } else {
                        Box(
                            modifier = Modifier
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(4.dp))
                                .background(colors.surface.copy(alpha = 0.3f))
                                .clickable(onClick = onEmptyTile)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a square action tile. Accented tiles get a two-stop gradient of the voice color with white
 * content; other tiles get a half-transparent surface with mostly opaque text. colors is optional:
 * without it a non-accent tile falls back to a white background and black text, and accented tiles
 * never read it.
 */
@Composable
private fun ActionTile(
    icon: ImageVector,
    label: String,
    accent: Boolean,
    tag: String,
    onClick: () -> Unit,
    colors: CalmSpeechColors? = null,
) {
    // The background is built as a Modifier so the Box chain can add it with then after clipping,
    // which keeps the gradient inside the rounded corners.
    val background = if (accent) {
        Modifier.background(
            Brush.linearGradient(listOf(CalmColors.Voice.copy(alpha = 0.9f), CalmColors.Voice.copy(alpha = 0.65f)))
        )
    } else {
        Modifier.background((colors?.surface ?: Color.White).copy(alpha = 0.5f))
    }
    val contentColor = if (accent) Color.White else (colors?.textPrimary ?: Color.Black).copy(alpha = 0.85f)
    // aspectRatio 1f makes the tile as tall as its grid cell is wide, matching the media tiles
    // beside it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .then(background)
            .testTag(tag)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(24.dp), tint = contentColor)
            Text(label, color = contentColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Draws one gallery item as a square thumbnail that toggles on tap. A selected item gets a
 * darkening overlay and a numbered circle, and videos get a play badge. Selection is matched by
 * uri alone, so an item with the same uri but a different isVideo still counts as selected.
 */
@Composable
private fun MediaTile(
    item: GalleryMediaItem,
    selectedItems: List<GalleryMediaItem>,
    onToggleItem: (GalleryMediaItem) -> Unit,
    context: Context,
) {
    // 1-based position of the item in the selection, null when not selected.
    val position = selectedItems.indexOfFirst { it.uri == item.uri }.let { if (it < 0) null else it + 1 }
    // Example: with selectedItems [a, b], tile b finds index 1 and shows 2. An item not in the
    // list finds -1, which becomes null.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .clickable { onToggleItem(item) }
    ) {
        // VideoFrameDecoder lets Coil draw a frame from a video uri.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(item.uri)
                .apply { if (item.isVideo) decoderFactory(VideoFrameDecoder.Factory()) }
                .crossfade(true)
                .build(),
            contentDescription = if (item.isVideo) "Видео" else "Фото",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // matchParentSize sizes the overlay to the tile, covering the whole thumbnail without
        // changing the Box's own size.
        if (position != null) {
            Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.25f)))
        }
        // Video tiles get a small dark play badge in the bottom-right corner, above the thumbnail.
        if (item.isVideo) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
            }
        }
        // The selection circle is always visible: filled when selected, translucent when not.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(if (position != null) CalmColors.Primary else Color.Black.copy(alpha = 0.35f))
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Only selected items show a number; unselected circles stay empty.
            if (position != null) {
                Text(position.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
