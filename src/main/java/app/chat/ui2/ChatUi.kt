/*
 * Compose building blocks for the chat screens: the message composer and the attachment and reply
 * bars around it, a debug overlay, shimmer placeholders shown while lists load, and helpers for
 * lead-sentence styling, overscroll scrolling, recent gallery media and keyboard surrounding text.
 * The composables keep only local remembered state; callers own the message text, attachments and
 * reply target and learn of changes through callbacks. Every skeleton composable draws through
 * SkeletonBox, which runs its own shimmer animation. setSurroundingTextCompat decides which slice
 * of text and which selection to expose, then hands them to putSurroundingText, which writes them
 * into the EditorInfo extras.
 */
package app.chat.ui2

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.inputmethod.EditorInfo
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.clipScrollableContainer
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ShadowGraphicsLayerElement
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.chat.media.ChatAttachment
import app.chat.media.ImageAttachment
import app.chat.media.VideoAttachment
import app.chat.ui.ComposerIconButton
import app.debug.DebugMenu
import app.debug.DebugOverlayState
import app.debug.DebugPanel
import app.debug.DebugPanelState
import app.gallery2.GalleryMediaItem
import app.ui.common.EditorInfoApi30
import app.ui.screens.DebugAccent
import app.ui.screens.LocalAppColors
import coil.compose.AsyncImage
import com.midedor.shared.domain.model.UserRole
import kotlin.math.min

/**
 * Upper bound on the characters given to the input method as surrounding text in
 * setSurroundingTextCompat; longer texts are trimmed around the selection, and a selection longer
 * than half of it (1024) is left out of the slice.
 */
private const val SURROUNDING_TEXT_MAX_LENGTH = 2048

/**
 * Draws a 44 dp rounded square preview cropped to fill; a video gets the same frame with a white
 * play icon centred over it. For video the clip sits on the parent Box, so both layers share the
 * rounded corners.
 */
@Composable
fun AttachmentThumbnail(attachment: ChatAttachment) {
    val size = 44.dp
    val shape = RoundedCornerShape(8.dp)
    when (attachment) {
        is ImageAttachment -> AsyncImage(
            model = attachment.uri,
            contentDescription = null,
            modifier = Modifier.size(size).clip(shape),
            contentScale = ContentScale.Crop,
        )
        is VideoAttachment -> Box(
            modifier = Modifier.size(size).clip(shape),
            contentAlignment = Alignment.Center,
        ) {
            // The video URI itself is the image model, sized to the whole frame.
            AsyncImage(
                model = attachment.uri,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image, so the Box draws it on top.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
    }
}

/**
 * Bottom input bar: attachment button, a multi-line text field, then either the camera and voice
 * buttons or the send button. The text is hoisted: the caller passes messageText and receives
 * every edit through onMessageTextChange.
 */
@Composable
fun ChatComposer(
    messageText: String,
    onMessageTextChange: (String) -> Unit,
    onSendClick: () -> Unit,
    onVoiceClick: () -> Unit,
    onCameraClick: () -> Unit,
    onAttachmentClick: () -> Unit,
    sendEnabled: Boolean,
    hasAttachments: Boolean,
) {
    // The send button replaces the camera and voice buttons once there is something to send.
    val showSend = messageText.isNotBlank() || hasAttachments
    val colors = LocalAppColors.current
    Column {
        HorizontalDivider(color = colors.divider)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.panelBackground)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ComposerIconButton(
                onClick = onAttachmentClick,
                modifier = Modifier.testTag("chat_attachment_button"),
            ) {
                Icon(Icons.Filled.AttachFile, contentDescription = null, tint = colors.secondaryText)
            }
            // A local TextFieldValue keeps the cursor and selection across recompositions; only
            // the plain text goes up to the caller, so the caller's String alone could not
            // preserve them.
            var fieldValue by remember { mutableStateOf(TextFieldValue(messageText)) }
            // Resyncs when the caller changes the text itself, for example clearing it to empty
            // after sending, and then puts the cursor at the end. The field's own edits come back
            // equal to fieldValue.text and are ignored, so typing never resets the cursor.
            LaunchedEffect(messageText) {
                if (fieldValue.text != messageText) {
                    fieldValue = TextFieldValue(messageText, TextRange(messageText.length))
                }
            }
            // The local value is updated before the caller is notified. No IME action is
            // requested, so the keyboard's action key does not send; sending goes only through the
            // send button. The field grows to 8 lines, then scrolls inside.
            TextField(
                value = fieldValue,
                onValueChange = {
                    fieldValue = it
                    onMessageTextChange(it.text)
                },
                modifier = Modifier.weight(1f).testTag("chat_composer_input"),
                placeholder = { Text(text = "Сообщение", color = colors.secondaryText) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.None,
                ),
                maxLines = 8,
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = colors.inputBackground,
                    unfocusedContainerColor = colors.inputBackground,
                    cursorColor = colors.accent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // Both branches test showSend, so exactly one group is shown: camera and voice when
            // there is nothing to send, send otherwise.
            if (!showSend) {
                ComposerIconButton(onClick = onCameraClick) {
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = colors.secondaryText)
                }
                ComposerIconButton(onClick = onVoiceClick) {
                    Icon(Icons.Filled.Mic, contentDescription = null, tint = colors.secondaryText)
                }
            }
            if (showSend) {
                // sendEnabled only sets alpha to 1 or 0.5; the clickable has no enabled flag, so
                // taps still reach onSendClick while the button looks disabled.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .alpha(if (sendEnabled) 1f else 0.5f)
                        .clip(CircleShape)
                        .background(colors.accent)
                        .testTag("chat_send_button")
                        .clickable(onClick = onSendClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Card for a pending attachment: thumbnail, name cut to one line with an ellipsis, a subtitle
 * chosen by attachment kind, and a close button that calls onRemove. The first padding comes
 * before clip and background, so it acts as an outer margin; the second is inner spacing.
 */
@Composable
fun AttachmentPreviewRow(
    attachment: ChatAttachment,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AttachmentThumbnail(attachment)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = attachment.displayName,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Chosen by attachment kind; as a when expression with no else branch it must list
            // every ChatAttachment kind to compile.
            val subtitle = when (attachment) {
                is ImageAttachment -> "\u0411\u0443\u0434\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043a\u0430\u043a \u0444\u043e\u0442\u043e"
                is VideoAttachment -> "\u0411\u0443\u0434\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u043a\u0430\u043a \u0432\u0438\u0434\u0435\u043e"
            }
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}

/**
 * Full-screen layer holding a debug panel that slides down from the top while
 * DebugOverlayState.panelVisible is true, and a bug button at the bottom end that opens DebugMenu
 * in a dialog. The caller's modifier is applied to both the panel and the button.
 */
@Composable
fun DebugOverlay(role: UserRole, modifier: Modifier = Modifier) {
    val panelVisible by DebugOverlayState.panelVisible.collectAsState()
    var showDialog by remember { mutableStateOf(false) }
    // The expanded flag and panel state are remembered here, outside AnimatedVisibility, so they
    // survive the panel being hidden and shown again.
    val panelExpanded = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val panelState = remember { DebugPanelState() }
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = panelVisible,
            modifier = modifier.align(Alignment.TopCenter),
            enter = expandVertically(animationSpec = tween(250), expandFrom = Alignment.Top),
            exit = shrinkVertically(animationSpec = tween(250), shrinkTowards = Alignment.Top),
        ) {
            DebugPanel(expandedState = panelExpanded, panelState = panelState, scope = scope)
        }
        FloatingActionButton(
            onClick = { showDialog = true },
            modifier = modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 160.dp)
                .size(44.dp)
                .testTag("debug_fab"),
            containerColor = DebugAccent.copy(alpha = 0.85f),
            contentColor = Color.White,
        ) {
            Icon(Icons.Filled.BugReport, contentDescription = null)
        }
    }
    if (showDialog) {
        // Only back press or DebugMenu's own onDismiss closes it; taps outside are ignored, and
        // the platform default width is off so the menu sets its own width.
        Dialog(
            onDismissRequest = { showDialog = false },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            DebugMenu(onDismiss = { showDialog = false })
        }
    }
}

/**
 * Strip shown while replying to a message: an accent bar, the sender name, a one-line preview of
 * the message, an optional 32 dp thumbnail and a close button that calls onDismiss.
 */
@Composable
fun ReplyPreviewBar(
    senderName: String,
    messagePreview: String,
    thumbnailUrl: String?,
    onDismiss: () -> Unit,
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .testTag("reply_preview_bar")
            .fillMaxWidth()
            .background(colors.panelBackground)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .width(3.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(colors.accent)
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = senderName,
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = messagePreview,
                color = colors.secondaryText,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // A null or blank URL leaves out the thumbnail entirely, with no empty slot.
        if (!thumbnailUrl.isNullOrBlank()) {
            AsyncImage(
                model = thumbnailUrl,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Filled.Close, contentDescription = null, tint = colors.secondaryText)
        }
    }
}

/**
 * Placeholder for a chat list row: round avatar, two lines of fixed-width bars each followed by a
 * small tag, and a trailing bar.
 */
@Composable
fun SkeletonChatListItem(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 50 dp radius on a 40 dp box is more than half the side, so the corners are clamped and
        // the box draws as a circle.
        SkeletonBox(Modifier.size(40.dp), cornerRadius = 50.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkeletonBox(Modifier.width(130.dp).height(15.dp))
                Spacer(Modifier.width(6.dp))
                SkeletonBox(Modifier.width(40.dp).height(13.dp), cornerRadius = 4.dp)
            }
            Spacer(Modifier.height(5.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SkeletonBox(Modifier.width(160.dp).height(13.dp))
                Spacer(Modifier.width(6.dp))
                SkeletonBox(Modifier.width(50.dp).height(13.dp), cornerRadius = 4.dp)
            }
        }
        SkeletonBox(Modifier.width(60.dp).height(20.dp), cornerRadius = 6.dp)
    }
}

/**
 * Base unit of every placeholder: a rounded box filled with a diagonal three-stop gradient (faint,
 * brighter, faint) whose position animates without end.
 */
@Composable
fun SkeletonBox(modifier: Modifier, cornerRadius: Dp = 8.dp) {
    val colors = LocalAppColors.current
    val baseColor = colors.secondaryText.copy(alpha = 0.15f)
    val transition = rememberInfiniteTransition(label = "skeleton_box")
    // shimmerX runs linearly from -1 to 2 over 1200 ms, then restarts. The gradient spans 600 px
    // across and 200 px down from x = shimmerX * 1000, so at shimmerX 0.5 it runs from (500, 0) to
    // (1100, 200); outside that span the end colour, which is the base colour, fills the box.
    val shimmerX by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_box_x",
    )
    val highlightColor = colors.secondaryText.copy(alpha = 0.3f)
    // The brush works in each box's own coordinates, so boxes side by side each show their own
    // band rather than one continuous sweep.
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.linearGradient(
                    colors = listOf(baseColor, highlightColor, baseColor),
                    start = Offset(shimmerX * 1000f, 0f),
                    end = Offset(shimmerX * 1000f + 600f, 200f),
                )
            )
    )
}

/**
 * Placeholder message: an incoming bubble gets an avatar circle and a sender-name bar before it,
 * an outgoing one is pushed to the end. widthFraction sets the width of the column holding the
 * bubble.
 */
@Composable
fun SkeletonMessageBubble(isOwn: Boolean, widthFraction: Float, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (!isOwn) {
            SkeletonBox(Modifier.size(32.dp).clip(CircleShape), cornerRadius = 50.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.fillMaxWidth(widthFraction),
            horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
        ) {
            if (!isOwn) {
                SkeletonBox(Modifier.fillMaxWidth(0.45f).height(10.dp))
                Spacer(Modifier.height(4.dp))
            }
            SkeletonBox(Modifier.fillMaxWidth().height(44.dp), cornerRadius = 16.dp)
            Spacer(Modifier.height(2.dp))
            // Small bar under the bubble, with its width held between 32 and 48 dp.
            SkeletonBox(Modifier.widthIn(32.dp, 48.dp).height(8.dp), cornerRadius = 4.dp)
        }
    }
}

/**
 * Generic placeholder row: a 50 dp circle, bars at 55% and 80% of the text column, and a short
 * trailing bar.
 */
@Composable
fun SkeletonListItem(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkeletonBox(Modifier.size(50.dp), cornerRadius = 50.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            SkeletonBox(Modifier.fillMaxWidth(0.55f).height(14.dp))
            Spacer(Modifier.height(8.dp))
            SkeletonBox(Modifier.fillMaxWidth(0.8f).height(12.dp))
        }
        // Padding is applied after width, so the 8 dp comes out of the 36 dp and the shimmer fills
        // only the remaining 28 dp.
        SkeletonBox(Modifier.width(36.dp).height(10.dp).padding(start = 8.dp))
    }
}

/**
 * Stacks count list placeholders 4 dp apart; a count of zero or less draws nothing.
 */
@Composable
fun SkeletonList(count: Int, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        repeat(count) {
            SkeletonListItem()
        }
    }
}

@Composable
fun SkeletonMessageList(count: Int, modifier: Modifier = Modifier) {
    // Alternating incoming/outgoing bubbles with varied widths.
    val pattern = listOf(
        Pair(false, 0.75f),
        Pair(true, 0.62f),
        Pair(false, 0.82f),
        Pair(true, 0.68f),
        Pair(false, 0.7f),
        Pair(true, 0.55f),
        Pair(false, 0.78f),
    )
    Column(modifier) {
        repeat(count) { index ->
            val (isOwn, widthFraction) = pattern[index % pattern.size]
            SkeletonMessageBubble(isOwn, widthFraction)
        }
    }
}

/**
 * Placeholder for a feed post: header with avatar, two name bars and a time bar, a 200 dp media
 * block, a title bar and three text lines of shrinking width, then three action circles, the last
 * pushed to the end by a weighted spacer.
 */
@Composable
fun SkeletonPostCard(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SkeletonBox(Modifier.size(40.dp), cornerRadius = 50.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                SkeletonBox(Modifier.width(120.dp).height(14.dp))
                Spacer(Modifier.height(5.dp))
                SkeletonBox(Modifier.width(80.dp).height(11.dp))
            }
            Spacer(Modifier.width(8.dp))
            SkeletonBox(Modifier.width(40.dp).height(11.dp))
        }
        Spacer(Modifier.height(12.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(200.dp), cornerRadius = 12.dp)
        Spacer(Modifier.height(10.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(18.dp))
        Spacer(Modifier.height(8.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(14.dp))
        Spacer(Modifier.height(5.dp))
        SkeletonBox(Modifier.fillMaxWidth(0.85f).height(14.dp))
        Spacer(Modifier.height(5.dp))
        SkeletonBox(Modifier.fillMaxWidth(0.6f).height(14.dp))
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SkeletonBox(Modifier.size(24.dp), cornerRadius = 50.dp)
            Spacer(Modifier.width(12.dp))
            SkeletonBox(Modifier.size(24.dp), cornerRadius = 50.dp)
            Spacer(Modifier.weight(1f))
            SkeletonBox(Modifier.size(24.dp), cornerRadius = 50.dp)
        }
    }
}

/**
 * True only when all eight radius values, x and y of each corner, equal the top-left x. For
 * example 8 on every corner passes, while an elliptical top-left of (8, 4) fails the first test.
 */
fun hasUniformCornerRadii(rect: RoundRect): Boolean {
    val radius = rect.topLeftCornerRadius
    return radius.x == radius.y &&
        radius.x == rect.topRightCornerRadius.x && radius.x == rect.topRightCornerRadius.y &&
        radius.x == rect.bottomRightCornerRadius.x && radius.x == rect.bottomRightCornerRadius.y &&
        radius.x == rect.bottomLeftCornerRadius.x && radius.x == rect.bottomLeftCornerRadius.y
}

/**
 * Queries the shared media store and returns up to 80 of the most recently modified images and
 * videos as content URIs. The query runs synchronously during the first composition; remember
 * keeps the list until the context changes. A null cursor gives an empty list.
 */
@Composable
fun rememberRecentGalleryMedia(context: Context): List<GalleryMediaItem> = remember(context) {
    val items = ArrayList<GalleryMediaItem>()
    try {
        val contentUri = MediaStore.Files.getContentUri("external")
        // Only the id and type columns are read; rows are filtered to types 1 and 3 and ordered by
        // modification date, newest first.
        val projection = arrayOf("_id", "media_type")
        val selectionArgs = arrayOf(1.toString(), 3.toString())
        context.contentResolver
            .query(contentUri, projection, "media_type IN (?, ?)", selectionArgs, "date_modified DESC")
            ?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow("_id")
                val typeColumn = cursor.getColumnIndexOrThrow("media_type")
                var count = 0
                // Stops when the cursor runs out or once 80 items are collected.
                while (cursor.moveToNext() && count < 80) {
                    val id = cursor.getLong(idColumn)
                    // A type 3 row gets a video URI and every other row an image URI, each built
                    // by appending the row id to the matching collection.
                    val isVideo = cursor.getInt(typeColumn) == 3
                    val uri = ContentUris.withAppendedId(
                        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id,
                    )
                    items.add(GalleryMediaItem(isVideo, uri))
                    count++
                }
            }
    } catch (e: Exception) {
        // An unreadable gallery just yields whatever was collected so far.
    }
    items
}

/**
 * Splits text into a semibold lead and a plain rest, both italic when italic is set. The lead ends
 * at the first " — " or at the first ". ", "? " or "! ", whichever comes earlier; if neither is
 * found, the whole text is the lead.
 */
fun buildLeadSentenceText(text: String, italic: Boolean): AnnotatedString {
    val builder = AnnotatedString.Builder()
    val baseStyle = if (italic) SpanStyle(fontStyle = FontStyle.Italic) else SpanStyle()
    val leadStyle = baseStyle.copy(fontWeight = FontWeight.SemiBold)
    val dashIndex = text.indexOf(" \u2014 ")
    var sentenceEnd = -1
    // Keeps the earliest of the three separators, not the first in list order: in "Hi! Yes. No"
    // the "! " at 2 wins over the ". " at 7.
    for (separator in listOf(". ", "? ", "! ")) {
        val index = text.indexOf(separator)
        if (index >= 0 && (sentenceEnd < 0 || index < sentenceEnd)) {
            sentenceEnd = index
        }
    }
    // The lead part ends at whichever comes first: a dash or the end of the first sentence.
    val (splitIndex, keepPunctuation, separatorLength) = when {
        dashIndex < 0 && sentenceEnd < 0 -> Triple(-1, false, 0)
        dashIndex < 0 -> Triple(sentenceEnd, true, 2)
        sentenceEnd < 0 -> Triple(dashIndex, false, 3)
        dashIndex < sentenceEnd -> Triple(dashIndex, false, 3)
        else -> Triple(sentenceEnd, true, 2)
    }
    if (splitIndex < 0) {
        builder.withStyle(leadStyle) { append(text) }
    } else if (keepPunctuation) {
        // The lead keeps its punctuation mark: "Done. Next" splits at 4 into the lead "Done." and
        // the rest " Next", space included. For "Done. " restStart is 6, which equals the length,
        // so the trailing space is not appended.
        val leadEnd = splitIndex + 1
        val restStart = splitIndex + separatorLength
        builder.withStyle(leadStyle) { append(text.substring(0, leadEnd)) }
        if (restStart < text.length) {
            builder.withStyle(baseStyle) { append(text.substring(leadEnd)) }
        }
    } else {
        // The dash goes to the rest: "Title — body" splits at 5 into the lead "Title" and the rest
        // " — body".
        builder.withStyle(leadStyle) { append(text.substring(0, splitIndex)) }
        builder.withStyle(baseStyle) { append(text.substring(splitIndex)) }
    }
    return builder.toAnnotatedString()
}

/**
 * Adds the platform overscroll effect to scrollable: the container is clipped on its scroll axis,
 * the effect's modifier draws it, and the same effect is passed to scrollable so it can receive
 * scroll deltas.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.scrollableWithOverscroll(
    state: ScrollableState,
    orientation: Orientation,
    enabled: Boolean,
    reverseDirection: Boolean,
    flingBehavior: FlingBehavior?,
    interactionSource: MutableInteractionSource?,
): Modifier {
    val overscrollEffect = rememberOverscrollEffect()
    val vertical = Orientation.Vertical
    // Scroll deltas run opposite to the state's direction, so the flag is inverted except for RTL horizontal.
    val reverse = if (LocalLayoutDirection.current == LayoutDirection.Rtl && orientation != vertical) {
        reverseDirection
    } else {
        !reverseDirection
    }
    return clipScrollableContainer(orientation)
        .then(overscrollEffect.effectModifier)
        .scrollable(state, orientation, overscrollEffect, enabled, reverse, flingBehavior, interactionSource, null)
}

/**
 * From API 30 the platform setter is used; below that, the same trimming is done here and stored
 * under the compat extras keys through putSurroundingText. The selection is normalised first, so a
 * reversed selection such as 10..4 is treated as 4..10.
 */
fun setSurroundingTextCompat(editorInfo: EditorInfo, text: CharSequence) {
    val sdkInt = Build.VERSION.SDK_INT
    if (sdkInt >= 30) {
        EditorInfoApi30.setInitialSurroundingText(editorInfo, text)
        return
    }
    if (sdkInt >= 30) {
        EditorInfoApi30.setInitialSurroundingText(editorInfo, text)
        return
    }
    val initialSelStart = editorInfo.initialSelStart
    val initialSelEnd = editorInfo.initialSelEnd
    val selectionStart = if (initialSelStart > initialSelEnd) initialSelEnd else initialSelStart
    val selectionEnd = if (initialSelStart <= initialSelEnd) initialSelEnd else initialSelStart
    val length = text.length
    // A selection outside the text, with a negative start or an end past the length, clears the
    // surrounding text and stores a 0..0 selection.
    if (selectionStart < 0 || selectionEnd > length) {
        putSurroundingText(editorInfo, null, 0, 0)
        return
    }
    // Text and number password variations never expose their content.
    val inputClassAndVariation = editorInfo.inputType and 0xfff
    if (inputClassAndVariation == 129 || inputClassAndVariation == 225 || inputClassAndVariation == 18) {
        putSurroundingText(editorInfo, null, 0, 0)
        return
    }
    // Texts within the limit are stored whole, with the original selection offsets.
    if (length <= SURROUNDING_TEXT_MAX_LENGTH) {
        putSurroundingText(editorInfo, text, selectionStart, selectionEnd)
        return
    }
    val selectionLength = selectionEnd - selectionStart
    // A selection longer than 1024 characters is left out: its text is skipped and the stored
    // selection becomes a cursor at beforeLength.
    val keptSelectionLength = if (selectionLength > SURROUNDING_TEXT_MAX_LENGTH / 2) 0 else selectionLength
    val availableAfter = text.length - selectionEnd
    val budget = SURROUNDING_TEXT_MAX_LENGTH - keptSelectionLength
    // Up to 80% of the budget goes before the selection and the rest after, and either side may
    // take what the other cannot use. With 5000 chars and the cursor at 3000: before = min(3000,
    // 1638) = 1638, after = min(2000, 410) = 410, slice 1362..3410. With the cursor at 100: before
    // 100, after 1948.
    var afterLength = min(availableAfter, budget - min(selectionStart, (budget * 0.8).toInt()))
    var beforeLength = min(selectionStart, budget - afterLength)
    var beforeStart = selectionStart - beforeLength
    // A surrogate pair is never split at the edges: a low surrogate at the start moves the slice
    // start right by one, and a high surrogate as the last character shortens the tail by one.
    if (Character.isLowSurrogate(text[beforeStart])) {
        beforeStart++
        beforeLength--
    }
    if (Character.isHighSurrogate(text[selectionEnd + afterLength - 1])) {
        afterLength--
    }
    // Offsets are rebased to the slice: the selection starts at beforeLength and ends
    // keptSelectionLength later.
    val newSelectionEnd = beforeLength + keptSelectionLength
    val totalLength = newSelectionEnd + afterLength
    // When the selection was left out, the before and after pieces are joined without it;
    // otherwise one contiguous subsequence covers before, selection and after.
    val surroundingText = if (keptSelectionLength != selectionLength) {
        TextUtils.concat(
            text.subSequence(beforeStart, beforeStart + beforeLength),
            text.subSequence(selectionEnd, afterLength + selectionEnd),
        )
    } else {
        text.subSequence(beforeStart, totalLength + beforeStart)
    }
    putSurroundingText(editorInfo, surroundingText, beforeLength, newSelectionEnd)
}

/**
 * Stores text and selection under the androidx EditorInfoCompat extras keys, creating the bundle
 * if it is missing. The text is copied into a SpannableStringBuilder, so later edits to the source
 * do not change what is stored; a null text is stored as null.
 */
fun putSurroundingText(editorInfo: EditorInfo, text: CharSequence?, selectionHead: Int, selectionEnd: Int) {
    if (editorInfo.extras == null) {
        editorInfo.extras = Bundle()
    }
    val surroundingText = if (text != null) SpannableStringBuilder(text) else null
    editorInfo.extras.putCharSequence(
        "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
        surroundingText,
    )
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
    editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
}

/**
 * Adds a shadow graphics layer with the given shape and clips content to it, only for a positive
 * elevation; otherwise returns the receiver unchanged. Both shadow colours are the default shadow
 * colour.
 */
fun Modifier.elevationShadow(elevation: Dp, shape: RoundedCornerShape): Modifier {
    val clip = elevation > 0.dp
    val shadowColor = DefaultShadowColor
    return if (elevation > 0.dp || clip) {
        then(ShadowGraphicsLayerElement(elevation, shape, clip, shadowColor, shadowColor))
    } else {
        this
    }
}
