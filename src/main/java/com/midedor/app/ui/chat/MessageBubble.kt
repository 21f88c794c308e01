/*
 * Renders one chat message as a swipeable bubble, or hands it to RibbonMessageRow when the ribbon
 * style is chosen. For other users' messages it draws an avatar and the sender name. The bubble
 * body picks content by message type and adds a pinned mark, a forwarded header, a reply quote,
 * upload progress, a retry row, reactions and a footer with time and delivery marks. Swipe,
 * long-press and accessibility state is kept in remembered local state. Every user action goes out
 * through the callback parameters, and the action menu popup shows whenever the local menu flag is
 * set.
 */
package com.midedor.app.ui.chat

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.midedor.app.ui.chat.bubble.BubbleActionMenuPopup
import com.midedor.app.ui.chat.bubble.ForwardedHeader
import com.midedor.app.ui.chat.bubble.LinkPreviewCard
import com.midedor.app.ui.chat.bubble.senderColor
import com.midedor.app.ui.chat.bubble.buildRichMessageText
import com.midedor.app.ui.chat.bubble.FileBubbleContent
import com.midedor.app.ui.chat.bubble.UploadProgressRow
import com.midedor.app.ui.chat.bubble.ImageBubbleContent
import com.midedor.app.ui.chat.bubble.MediaCaption
import com.midedor.app.ui.chat.bubble.MediaMetadataSummaryRow
import com.midedor.app.ui.chat.bubble.VideoCircleContent
import com.midedor.app.ui.chat.bubble.VideoRectangleContent
import com.midedor.app.ui.chat.bubble.VoiceBubbleContent
import com.midedor.app.ui.theme.BubbleStyle
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.ShapeTokens
import com.midedor.shared.domain.model.VideoFormat
import kotlin.math.roundToInt

/**
 * Takes a ready-made UI model and reports every interaction through callbacks, so it keeps no
 * message state of its own. The only remembered state is the menu flag and the swipe offset and
 * haptic flag. onReportClick and onBlockUserClick are nullable and are passed on unchanged to the
 * ribbon row or the action menu popup. Other callbacks default to no-ops.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun MessageBubble(
    message: MessageUiModel,
    isHighlighted: Boolean = false,
    bubbleStyle: BubbleStyle = BubbleStyle.BUBBLE,
    onReplyClick: () -> Unit = {},
    onForwardClick: () -> Unit = {},
    onReplyQuoteClick: (targetMessageId: String) -> Unit = {},
    onReactClick: (emoji: String) -> Unit = {},
    onUnreactClick: (emoji: String) -> Unit = {},
    onTagClick: (tag: String) -> Unit = {},
    onEditClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    onPinClick: () -> Unit = {},
    onUnpinClick: () -> Unit = {},
    onReadByClick: () -> Unit = {},
    onOpenFullscreenVideo: (String) -> Unit = {},
    onReportClick: (() -> Unit)? = null,
    onBlockUserClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Every sp size below is multiplied by this factor. With a factor of 1.2, body text becomes 14
    // * 1.2 = 16.8sp and the timestamp becomes 12sp.
    val fontScale = LocalUIScalePreference.current.value.factor
    // The ribbon style returns before any state is remembered here. All of its layout and gesture
    // handling comes from RibbonMessageRow, and it gets the same callbacks except isHighlighted
    // and onReadByClick.
    if (bubbleStyle == BubbleStyle.RIBBON) {
        RibbonMessageRow(
            message = message,
            onReplyClick = onReplyClick,
            onForwardClick = onForwardClick,
            onEditClick = onEditClick,
            onPinClick = onPinClick,
            onUnpinClick = onUnpinClick,
            onDeleteClick = onDeleteClick,
            onReactClick = onReactClick,
            onUnreactClick = onUnreactClick,
            onTagClick = onTagClick,
            onReplyQuoteClick = onReplyQuoteClick,
            onOpenFullscreenVideo = onOpenFullscreenVideo,
            onReportClick = onReportClick,
            onBlockUserClick = onBlockUserClick,
            modifier = modifier,
        )
        return
    }
    val colors = CalmSpeechTheme.colors
    val isOwn = message.isOwn
    val context = LocalContext.current
    // Set by three paths: the long press on the bubble, the accessibility long-click action, and
    // the long-click callbacks of the video content. It is cleared only by the popup's onDismiss.
    var showActionMenu by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // The swipe distances are converted to pixels once per composition, so the drag math and the
    // offsets compare values in the same unit. A release past 60dp replies, the drag is clamped at
    // 100dp, and the arrow starts to fade in after 10dp.
    val swipeThreshold = with(density) { 60.dp.toPx() }
    val swipeMaxOffset = with(density) { 100.dp.toPx() }
    val swipeArrowVisibleAt = with(density) { 10.dp.toPx() }
    // Raw drag position written by the gesture handler. Compared with the threshold on release and
    // reset to 0 when the drag ends or is cancelled.
    var swipeOffset by remember { mutableStateOf(0f) }
    // Makes sure the haptic pulse fires once per drag even while the finger moves back and forth
    // across the threshold. Cleared at drag start, end and cancel.
    var swipeHapticDone by remember { mutableStateOf(false) }
    // The spring follows swipeOffset, so a reset to 0 on release animates the bubble back with a
    // bounce and does not jump. The offsets and the arrow alpha read this animated value, while
    // the release check reads the raw one.
    val animatedSwipeOffset by animateFloatAsState(
        targetValue = swipeOffset,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMedium
        ),
        label = "swipeReplyOffset"
    )

    // Own messages are pushed to the end edge and others to the start. The avatar and the column
    // are top-aligned, so the avatar sits next to the sender name line.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        // Only messages from others get an avatar slot followed by a 6dp gap. Own messages start
        // straight with the bubble column.
        if (!isOwn) {
            if (message.senderAvatarUrl != null) {
                // The image is requested at 56 pixels per side with a crossfade and is shown
                // clipped to a 28dp circle. The sender name serves as its content description.
                val avatarRequest = ImageRequest.Builder(context)
                    .data(message.senderAvatarUrl)
                    .crossfade(true)
                    .size(56)
                    .build()
                AsyncImage(
                    model = avatarRequest,
                    contentDescription = message.senderName,
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                )
            } else {
                // With no avatar URL, a placeholder is drawn: a gradient from the sender's color
                // to the same color at 70% alpha, using the same senderColor as the name label, so
                // both match.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    senderColor(message.senderName),
                                    senderColor(message.senderName).copy(alpha = 0.7f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Shows the first character of the name in upper case. An empty name gives
                    // "?".
                    Text(
                        text = message.senderName.firstOrNull()?.uppercase() ?: "?",
                        color = Color.White,
                        fontSize = (12 * fontScale).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Keeps the bubble clear of the avatar. This gap is inside the !isOwn branch, so own
            // bubbles have no leading space.
            Spacer(modifier = Modifier.width(6.dp))
        }

        Column(
            horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
        ) {

            // Only messages from others get a sender name above the bubble, colored with the same
            // senderColor used for the avatar placeholder.
            if (!isOwn) {
                Text(
                    text = message.senderName,
                    modifier = Modifier.padding(start = 4.dp, bottom = 3.dp),
                    color = senderColor(message.senderName),
                    fontSize = (12 * fontScale).sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The shape is used for clipping the bubble and for the highlight border, so both
            // follow the same corners.
            val bubbleShape = if (isOwn) ShapeTokens.ChatBubbleOwn else ShapeTokens.ChatBubbleOther

            // Highlight wins over ownership. A highlighted own message gets the pale highlight
            // fill instead of the primary color, which is why the text and meta colors below
            // switch back to theme colors when highlighted.
            val bubbleBg = when {
                isHighlighted -> CalmColors.PrimaryAlpha08
                isOwn -> colors.primary
                else -> colors.surface
            }
            // White text is used only on the solid primary fill of an own, non-highlighted bubble.
            // Every other case uses the theme's primary text color.
            val textColor = when {
                isOwn && !isHighlighted -> Color.White
                else -> colors.textPrimary
            }
            // Meta texts (time, edited mark, plain delivery marks) use translucent white on own
            // bubbles and the secondary text color otherwise.
            val metaColor = when {
                isOwn && !isHighlighted -> Color.White.copy(alpha = 0.6f)
                else -> colors.textSecondary
            }

            // A deleted message overrides the background and the text color, and it turns off the
            // swipe, the long-press menu and the accessibility action.
            val isDeleted = message.isDeleted
            // The content branches pass textColor instead of this value. They only run when the
            // message is not deleted, and then the two colors are the same.
            val effectiveBubbleBg = if (isDeleted) CalmColors.Border.copy(alpha = 0.25f) else bubbleBg
            val effectiveTextColor = if (isDeleted) colors.textSecondary else textColor

            // The 2dp primary border only marks highlighted bubbles. Otherwise an empty modifier
            // is chained so the modifier chain keeps one shape.
            val highlightModifier = if (isHighlighted) {
                Modifier.border(2.dp, colors.primary, bubbleShape)
            } else Modifier

            // CenterStart anchors both the arrow and the bubble at the leading edge. The arrow is
            // drawn first, so the bubble covers it until it slides right.
            Box(
                contentAlignment = Alignment.CenterStart
            ) {
                // Reply arrow behind the bubble — only after 10dp threshold
                val arrowAlpha = ((animatedSwipeOffset - swipeArrowVisibleAt) / (swipeThreshold - swipeArrowVisibleAt)).coerceIn(0f, 1f)
                // Worked example: at an offset of 35dp the alpha is (35 − 10) / (60 − 10) = 0.5.
                // At or below 10dp it clamps to 0 and the icon is not composed at all. From 60dp
                // on it stays at 1. Density cancels out in the ratio, so the fade looks the same
                // on every screen.
                if (arrowAlpha > 0f) {
                    // The arrow is placed 28dp left of the box start, outside the bubble. It is
                    // only revealed as the bubble moves right.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Reply,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .offset { IntOffset(-with(density) { 28.dp.toPx() }.roundToInt(), 0) },
                        tint = colors.primary.copy(alpha = arrowAlpha)
                    )
                }

                // Modifier order matters. The offset comes before clip and background, so the
                // whole painted bubble slides. The gestures are attached before the inner padding,
                // so the padded area also reacts to touch. The width is capped at 280dp.
                Column(
                    modifier = Modifier
                        .testTag("message_bubble_${message.id}")
                        .offset { IntOffset(animatedSwipeOffset.roundToInt(), 0) }
                        .widthIn(max = 280.dp)
                        .clip(bubbleShape)
                        .background(effectiveBubbleBg)
                        .then(highlightModifier)
                        .semantics(mergeDescendants = false) {
                            // The custom accessibility long-click action is only added for
                            // messages that are not deleted. It opens the same menu as the touch
                            // long press and returns true to report the action as handled.
                            if (!isDeleted) {
                                onLongClick(label = "openMenu") {
                                    showActionMenu = true
                                    true
                                }
                            }
                        }
                        .pointerInput(isDeleted) {
                            // Keyed on isDeleted, so the gesture coroutine restarts if the message
                            // becomes deleted. After that this block returns at once and the
                            // bubble can no longer be swiped.
                            if (isDeleted) return@pointerInput
                            // Only rightward swipes count. The coerceIn clamps each new offset to
                            // 0..100dp, so a leftward drag stays at 0, and a 150dp drag stops at
                            // 100dp. Releasing above 60dp calls onReplyClick, then the offset is
                            // reset so the spring brings the bubble back.
                            detectHorizontalDragGestures(
                                onDragStart = { swipeHapticDone = false },
                                onDragEnd = {
                                    if (swipeOffset > swipeThreshold) onReplyClick()
                                    swipeOffset = 0f
                                    swipeHapticDone = false
                                },
                                onDragCancel = {
                                    swipeOffset = 0f
                                    swipeHapticDone = false
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    val newOffset = (swipeOffset + dragAmount).coerceIn(0f, swipeMaxOffset)
                                    if (newOffset >= swipeThreshold && !swipeHapticDone) {
                                        // Fires once when the clamped offset first reaches the
                                        // reply threshold, so the user feels the point where
                                        // letting go will reply.
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        swipeHapticDone = true
                                    }
                                    swipeOffset = newOffset
                                }
                            )
                        }
                        .pointerInput(isDeleted) {
                            // Runs in a separate pointerInput beside the drag detector. Its long
                            // press opens the menu, and the isDeleted check inside repeats the
                            // guard for deleted messages.
                            detectTapGestures(
                                onLongPress = { if (!isDeleted) showActionMenu = true }
                            )
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp)
                    ,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A deleted message shows only a fixed italic placeholder and its time. The
                    // pinned mark, quote, content, reactions and delivery marks are all skipped.
                    if (isDeleted) {
                        Text(
                            text = "Сообщение удалено",
                            color = effectiveTextColor,
                            fontSize = (13 * fontScale).sp,
                            fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = message.time,
                                color = metaColor,
                                fontSize = (10 * fontScale).sp
                            )
                        }
                    } else {

                    // A pinned message gets a small label row above the content. On own bubbles
                    // the label is translucent white, otherwise the primary color.
                    if (message.isPinned) {
                        Row(
                            modifier = Modifier.padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = "\uD83D\uDCCC", fontSize = (11 * fontScale).sp)
                            Text(
                                text = "Закреплено",
                                color = if (isOwn) Color.White.copy(alpha = 0.8f) else colors.primary,
                                fontSize = (11 * fontScale).sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }

                    // Both the forwarded header and the reply quote sit above the main content,
                    // with the forwarded header first when both are present.
                    if (message.forwardedFrom != null) {
                        ForwardedHeader(
                            from = message.forwardedFrom,
                            isOwn = isOwn
                        )
                        Spacer(Modifier.height(4.dp))
                    }

                    // Tapping the quote jumps to the quoted message only when it carries a
                    // messageId. Otherwise the tap does nothing. Voice messages tag the quote for
                    // tests.
                    if (message.replyTo != null) {
                        ReplyQuoteCard(
                            quote = message.replyTo,
                            isOwn = isOwn,
                            onClick = { message.replyTo.messageId?.let { onReplyQuoteClick(it) } },
                            modifier = if (message.type == MessageType.VOICE)
                                Modifier.testTag("voice_message_reply_preview_${message.id}")
                            else Modifier
                        )
                        Spacer(Modifier.height(6.dp))
                    }

                    // Chooses the body by message type. TEXT, VIDEO, IMAGE, VOICE and FILE have
                    // their own renderers. Every other type falls through to plain markdown
                    // rendering of the content.
                    when (message.type) {
                        MessageType.TEXT -> {
                            // A null content is rendered as empty text. buildRichMessageText makes
                            // the tags clickable through onTagClick.
                            val text = message.content ?: ""
                            val annotated = buildRichMessageText(text, textColor, onTagClick)
                            Text(
                                text = annotated,
                                style = TextStyle(
                                    fontSize = (14 * fontScale).sp,
                                    lineHeight = (20 * fontScale).sp
                                )
                            )

                            // The link preview card is only shown for text messages that carry
                            // preview data.
                            if (message.linkPreview != null) {
                                Spacer(Modifier.height(6.dp))
                                LinkPreviewCard(
                                    url = message.linkPreview.url,
                                    domain = message.linkPreview.domain,
                                    title = message.linkPreview.title,
                                    description = message.linkPreview.description,
                                    imageUrl = message.linkPreview.imageUrl
                                )
                            }
                        }
                        MessageType.VIDEO -> {
                            // The circle video format gets the round player. Every other format,
                            // including null, uses the rectangle player, which also opens
                            // fullscreen on tap.
                            if (message.videoFormat == VideoFormat.CIRCLE) {
                                // The duration falls back to "--:--" when it is null, blank or
                                // exactly "0:00". So "1:05" is shown as is, while "0:00" becomes
                                // "--:--". Voice messages below apply the same rule.
                                VideoCircleContent(
                                    messageId = message.id,
                                    mediaUrl = message.mediaUrl,
                                    duration = message.duration?.takeIf { it.isNotBlank() && it != "0:00" } ?: "--:--",
                                    mediaStatus = message.mediaStatus,
                                    thumbnailUrl = message.thumbnailUrl,
                                    onLongClick = { if (!isDeleted) showActionMenu = true },
                                    onRetry = message.onRetry,
                                )
                            } else {
                                VideoRectangleContent(
                                    mediaUrl = message.mediaUrl,
                                    duration = message.duration?.takeIf { it.isNotBlank() && it != "0:00" } ?: "--:--",
                                    mediaWidth = message.mediaWidth,
                                    mediaHeight = message.mediaHeight,
                                    onClick = { onOpenFullscreenVideo(message.mediaUrl ?: "") },
                                    onLongClick = {
                                        if (!isDeleted) showActionMenu = true
                                    },
                                    mediaStatus = message.mediaStatus,
                                    thumbnailUrl = message.thumbnailUrl,
                                    onRetry = message.onRetry,
                                    messageId = message.id,
                                )
                            }
                            // Videos and images both get an optional caption and a metadata line
                            // under the media, in the same order.
                            MediaCaption(message.content, textColor, onTagClick)
                            MediaMetadataSummaryRow(message.mediaMetadataSummary, metaColor)
                        }
                        MessageType.IMAGE -> {
                            ImageBubbleContent(
                                mediaUrl = message.mediaUrl
                            )
                            MediaCaption(message.content, textColor, onTagClick)
                            MediaMetadataSummaryRow(message.mediaMetadataSummary, metaColor)
                        }
                        MessageType.VOICE -> VoiceBubbleContent(
                            messageId = message.id,
                            mediaUrl = message.mediaUrl,
                            duration = message.duration?.takeIf { it.isNotBlank() && it != "0:00" } ?: "--:--",
                            isOwn = isOwn,
                            waveform = message.waveform,
                            transcription = message.transcription,
                            caption = message.content
                        )
                        // A missing file name shows as "document" and a missing size as 0.
                        MessageType.FILE -> FileBubbleContent(
                            fileName = message.fileName ?: "document",
                            fileSize = message.fileSize ?: 0L,
                            isOwn = isOwn
                        )
                        else -> {
                            // Fallback for any type not listed above. The raw content goes through
                            // MarkdownRenderer, and null content becomes empty text.
                            Text(
                                text = MarkdownRenderer.render(message.content ?: ""),
                                color = textColor,
                                fontSize = (14 * fontScale).sp
                            )
                        }
                    }

                    // Progress bar for PENDING messages
                    if (message.status == MessageStatusUi.PENDING && message.uploadProgress >= 0f) {
                        // Shown only while the message is pending with a progress of 0 or more. A
                        // negative uploadProgress hides the row.
                        Spacer(Modifier.height(6.dp))
                        UploadProgressRow(
                            progress = message.uploadProgress,
                            stage = message.uploadStage,
                            isOwn = isOwn,
                        )
                    }

                    // Failed non-text messages get a retry row. It only reacts to taps when the
                    // message has an onRetry handler. Failed own text messages can still be
                    // retried by tapping the delivery mark in the footer.
                    if (message.status == MessageStatusUi.FAILED && message.type != MessageType.TEXT) {
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = message.onRetry != null) { message.onRetry?.invoke() }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ErrorOutline,
                                contentDescription = "Ошибка загрузки",
                                modifier = Modifier.size(16.dp),
                                tint = CalmColors.Error,
                            )
                            Text(
                                text = "Ошибка. Нажмите для повтора",
                                color = CalmColors.Error,
                                fontSize = (12 * fontScale).sp,
                            )
                            Icon(
                                imageVector = Icons.Filled.Refresh,
                                contentDescription = "Повторить",
                                modifier = Modifier.size(14.dp),
                                tint = CalmColors.Error,
                            )
                        }
                    }

                    // Reactions display
                    if (message.reactions.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        // Reaction chips sit on a translucent white panel on own bubbles and on a
                        // fixed light tint for others. FlowRow wraps them into extra lines when
                        // they do not fit the 280dp bubble.
                        val reactionBg = if (isOwn) Color.White.copy(alpha = 0.15f) else Color(0xFFF0F4F2)
                        FlowRow(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(reactionBg)
                                .padding(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // ReactionChipsContent gets both callbacks, so each chip can add or
                            // remove a reaction.
                            ReactionChipsContent(
                                message = message,
                                onUnreactClick = onUnreactClick,
                                onReactClick = onReactClick
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    // The footer is right-aligned inside the bubble. Its order is read count,
                    // edited mark, time, then delivery mark for own messages.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // The read count link is shown only to admin viewers and only when at
                        // least one reader is counted. Tapping it calls onReadByClick.
                        if (message.viewerIsAdmin && message.readByCount > 0) {
                            Text(
                                text = "${message.readByCount} прочитали",
                                modifier = Modifier.clickable(onClick = onReadByClick),
                                color = colors.primary,
                                fontSize = (10 * fontScale).sp,
                                textDecoration = TextDecoration.Underline
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }

                        if (message.isEdited) {
                            Text(
                                text = "изменено",
                                color = metaColor,
                                fontSize = (10 * fontScale).sp,
                                fontStyle = androidx.compose.ui.text.font.FontStyle.Italic
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }

                        Text(
                            text = message.time,
                            color = metaColor,
                            fontSize = (10 * fontScale).sp
                        )


                        // Delivery marks appear only on own messages. Other users' bubbles end at
                        // the time.
                        if (isOwn) {
                            Spacer(modifier = Modifier.width(4.dp))
                            // Declared without a value. Kotlin's definite-assignment check makes
                            // every branch of the when below set it before the Text reads it.
                            val statusText: String
                            // Branch order matters. PENDING and FAILED are checked before
                            // readByCount, so a failed or pending message never shows read marks.
                            // Any readByCount above 0 shows the read-colored double mark even
                            // if the status is not READ. Every other status falls through to a
                            // single mark.
                            val statusColor: Color = when {
                                message.status == MessageStatusUi.PENDING -> {
                                    statusText = "⏳"
                                    metaColor
                                }
                                message.status == MessageStatusUi.FAILED -> {
                                    statusText = "✗"
                                    CalmColors.Error
                                }
                                // A read double mark is white on the primary fill. On a
                                // highlighted bubble the fill is the pale highlight color, so the
                                // mark switches to the primary color to stay visible.
                                message.readByCount > 0 || message.status == MessageStatusUi.READ -> {
                                    statusText = "✓✓"
                                    if (isHighlighted) colors.primary else Color.White
                                }
                                // A delivered but unread message shows the same double mark as a
                                // read one, but in the meta color, so only the color tells the two
                                // apart.
                                message.status == MessageStatusUi.DELIVERED -> {
                                    statusText = "✓✓"
                                    metaColor
                                }
                                else -> {
                                    statusText = "✓"
                                    metaColor
                                }
                            }
                            // Only a FAILED mark is clickable, and a tap calls onRetry when the
                            // message has one.
                            Text(
                                text = statusText,
                                modifier = if (message.status == MessageStatusUi.FAILED) Modifier.clickable { message.onRetry?.invoke() } else Modifier,
                                color = statusColor,
                                fontSize = (10 * fontScale).sp
                            )
                        }
                    }

                    }
                }

                // Context menu
                if (showActionMenu) {
                    // The popup is composed inside the bubble's Box, so it is shown from that
                    // spot. The menu gets the message and isOwn, and it closes by clearing the
                    // local flag through onDismiss.
                    BubbleActionMenuPopup(
                        message = message,
                        isOwn = isOwn,
                        onDismiss = { showActionMenu = false },
                        onReplyClick = onReplyClick,
                        onForwardClick = onForwardClick,
                        onEditClick = onEditClick,
                        onPinClick = onPinClick,
                        onUnpinClick = onUnpinClick,
                        onDeleteClick = onDeleteClick,
                        onReactClick = onReactClick,
                        onReportClick = onReportClick,
                        onBlockUserClick = onBlockUserClick
                    )
                }
            }

            // Hashtag chips below bubble
            if (message.tags.isNotEmpty()) {
                // Tags are drawn below the bubble, outside its clip and swipe offset, with the
                // same 280dp width cap. They stay in place while the bubble is swiped.
                FlowRow(
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each tag is shown with a leading "#", but onTagClick gets the tag as stored,
                    // without the prefix.
                    message.tags.forEach { tag ->
                        val tagColor = colors.primary
                        val tagBg = colors.primary.copy(alpha = 0.1f)
                        Text(
                            text = "#$tag",
                            modifier = Modifier
                                .clip(RoundedCornerShape(20.dp))
                                .background(tagBg)
                                .clickable { onTagClick(tag) }
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                            color = tagColor,
                            fontSize = (12 * fontScale).sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

        }
    }
}
