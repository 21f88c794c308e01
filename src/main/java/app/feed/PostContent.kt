/*
 * Renders the parts of a feed post in Jetpack Compose: comment rows with relative timestamps, info
 * and quote cards, closing and review call-to-action blocks, an author header, and inline media.
 * MediaContent picks an image, video or audio view from the URL's detected type. Audio playback
 * goes through the shared AudioPlaybackManager, whose playing and loading keys decide which post's
 * player shows as active. Each video view owns its own ExoPlayer, which is built per URL and
 * released when the view leaves composition. Colours are read from AppColors.current wherever a
 * composable draws.
 */
package app.feed

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import app.ui.widgets.BadgeVariant
import app.avatar.drawAvatar
import app.data.MediaErrorReporter
import app.fonts.DisplayFontFamily
import app.media.FullscreenVideoDialog
import app.media.MediaType
import app.media.detectMediaType
import app.player.AudioPlaybackManager
import app.player.PlayerConfig
import app.player.PlayerErrorListener
import app.player.VideoPlaybackListener
import app.text.splitSentence
import app.theme.AppColors
import app.theme.ColorTokens
import coil.compose.AsyncImage
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.UserRole
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.koin.compose.koinInject

/**
 * Shows one comment as the avatar on the left and a weighted column on the right. The column holds
 * a name and age header with the comment text below it.
 */
@Composable
fun CommentItem(comment: Comment) {
    val colors = AppColors.current
    // The author badge is decided by the role the server gives the commenter, not by the name.
    val isAuthor = comment.userRole == UserRole.DOCTOR
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
    ) {
        drawAvatar(
            comment.userName,
            avatarUrl = comment.userAvatarUrl,
            size = BadgeVariant.SMALL,
            isAuthor = isAuthor,
        )
        Spacer(Modifier.width(10.dp))
        // The weight makes the text column take all the width left after the avatar and spacer, so
        // long comments wrap instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = comment.userName,
                    color = colors.primary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = formatTimeAgo(comment.createdAt),
                    color = colors.secondary,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(
                text = comment.text,
                color = colors.primary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Turns the time elapsed since instant into a short Russian relative label. Each branch uses whole
 * units, truncated toward zero.
 */
fun formatTimeAgo(instant: Instant): String {
    val now = Clock.System.now()
    // A future instant gives a negative duration, which falls into the first branch because its
    // whole minutes are below 1.
    val delta = now - instant
    return when {
        delta.inWholeMinutes < 1 -> "Только что"
        // Example: 5 minutes 40 seconds ago gives inWholeMinutes 5, so the label reads "5мин". At
        // 59 minutes the label still counts minutes.
        delta.inWholeMinutes < 60 -> "${delta.inWholeMinutes}мин"
        // Example: 90 minutes ago fails the minute check (90 ≥ 60), and inWholeHours is 1, so the
        // hour label shows 1.
        delta.inWholeHours < 24 -> "${delta.inWholeHours}ч назад"
        // From 24 up to just under 48 hours, inWholeDays is exactly 1, which selects this fixed
        // label. Past that, the day count is printed.
        delta.inWholeDays == 1L -> "Вчера"
        else -> "${delta.inWholeDays} дней назад"
    }
}

// Unspecified colors fall back to the theme surface and to a borderless, elevated card
@Composable
fun InfoCard(
    text: String,
    icon: ImageVector,
    iconTint: Color,
    containerColor: Color = Color.Unspecified,
    borderColor: Color = Color.Unspecified,
) {
    // An unspecified container colour is replaced by the theme surface, so callers can leave it
    // out.
    val colors = AppColors.current
    val background = if (containerColor == Color.Unspecified) colors.surface else containerColor
    // Border and elevation depend on each other: a bordered card gets 0dp elevation, and a
    // borderless one gets 2dp.
    val hasBorder = borderColor != Color.Unspecified
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (hasBorder) Modifier.border(1.dp, borderColor, RoundedCornerShape(16.dp)) else Modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = background),
        elevation = CardDefaults.cardElevation(defaultElevation = if (!hasBorder) 2.dp else 0.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = iconTint)
            Spacer(Modifier.width(12.dp))
            Text(text = text, color = colors.primary, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Shows the credo text next to a thin accent bar, under a fixed caption.
 */
@Composable
fun CredoSection(credo: String) {
    val colors = AppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
    ) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(colors.accent, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "МОЁ КРЕДО",
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Render credo as paragraphs (one per non-empty line), "▸" lines as bullet items
            val items = credo.split("\n").map { line ->
                line.trim()
            }.filter { it.isNotEmpty() }
            Text(
                text = buildAnnotatedString {
                    items.forEachIndexed { index, item ->
                        if (index > 0) {
                            // A blank line is inserted between items only, never before the first
                            // item, so each item reads as its own paragraph.
                            append("\n\n")
                        }
                        if (item.startsWith("▸")) {
                            // The marker is stripped here and re-added with two spaces, so "▸b"
                            // and "▸   b" render the same way.
                            val trimmed = item.removePrefix("▸").trim()
                            // Only the marker is italic. The bullet text is appended unstyled
                            // after passing through splitSentence.
                            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                                append("▸  ")
                            }
                            append(trimmed.splitSentence(true))
                        } else {
                            // Plain lines are shown in italics as a whole
                            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                                append(item)
                            }
                        }
                    }
                },
                color = colors.primary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
    }
}

/**
 * Shows a closing text, a gradient box and a full-width accent call button. Either string may be
 * empty.
 */
@Composable
fun ClosingSection(closing: String, bookCall: String) {
    val colors = AppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(colors.accent.copy(alpha = 0.12f), colors.tertiary.copy(alpha = 0.1f))
                ),
                RoundedCornerShape(24.dp),
            ),
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty closing string omits the text entirely, so no blank italic line is laid
            // out.
            if (closing.isNotEmpty()) {
                Text(
                    text = closing,
                    color = colors.primary,
                    fontSize = 17.sp,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
            }

            // The gap appears when either string has content. When both are empty, the button sits
            // directly under the padding.
            if (bookCall.isNotEmpty() || closing.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
            }

            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = Color.White),
            ) {
                Icon(Icons.Filled.Phone, contentDescription = null)
                // The phone icon is always shown. The label and its 8dp gap appear only when
                // bookCall is non-empty, which leaves an icon-only button otherwise.
                if (bookCall.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    Text(text = bookCall)
                }
            }
        }
    }
}

/**
 * Shows the section heading, a short gradient underline, and an author row.
 */
@Composable
fun AuthorSection(authorName: String, avatarUrl: String?) {
    val colors = AppColors.current
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = "О методике",
            color = colors.primary,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = DisplayFontFamily,
        )
        Spacer(Modifier.height(6.dp))
        Box(
            Modifier
                .width(60.dp)
                .height(3.dp)
                .background(
                    Brush.horizontalGradient(listOf(colors.accent, colors.accentVariant)),
                    RoundedCornerShape(50),
                )
        )
        Spacer(Modifier.height(16.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // authorName and avatarUrl only feed the large avatar, which is always marked as the
            // author. The name and subtitle beside it are fixed strings.
            drawAvatar(authorName, avatarUrl = avatarUrl, size = BadgeVariant.LARGE, isAuthor = true)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    text = "Елена Смирнова",
                    color = colors.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Логопед, 30+ лет практики",
                    color = colors.secondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Shows a tinted, bordered card with a book icon, a fixed heading, the given call-to-action text
 * and an arrow-only text button.
 */
@Composable
fun ReviewsCta(reviewsCTA: String) {
    val colors = AppColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(
                    listOf(colors.tertiary.copy(alpha = 0.18f), colors.accent.copy(alpha = 0.1f))
                ),
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, colors.tertiary.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
        ) {
            // The 48dp circle uses the same 25% tertiary tint as the card border, and it centres a
            // 28dp icon.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(colors.tertiary.copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = colors.tertiary,
                )
            }
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Отзывы родителей",
                    color = colors.primary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(text = reviewsCTA, color = colors.primary, fontSize = 14.sp, lineHeight = 20.sp)
                TextButton(
                    onClick = {},
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        tint = colors.tertiary,
                    )
                }
            }
        }
    }
}

/**
 * Shows text as a small spaced caption with a short bar beneath it.
 */
@Composable
fun HighlightedLine(text: String, highlight: Boolean = false) {
    val colors = AppColors.current
    // highlight switches both the text and the bar between the highlight and accent theme colours.
    val color = if (highlight) colors.highlight else colors.accent
    Column {
        Text(
            text = text,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier
                .width(60.dp)
                .height(3.dp)
                .background(color.copy(alpha = 0.35f), RoundedCornerShape(50))
        )
    }
}

/**
 * Shows a play/pause control for one audio URL. The control reflects and drives the process-wide
 * AudioPlaybackManager state instead of holding its own player.
 */
@Composable
private fun AudioPlayer(url: String, postId: String, colors: ColorTokens) {
    val context = LocalContext.current
    // Identifies this post's audio in the shared playback state
    val playerKey = remember(url, postId) { "$postId|$url" }
    // The manager exposes a single playing key and a single loading key, so at most one audio
    // control can match each at a time. Every control recomposes when either key changes.
    val playingKey by AudioPlaybackManager.playingKey.collectAsState()
    val loadingKey by AudioPlaybackManager.loadingKey.collectAsState()
    val isPlaying = playingKey == playerKey
    val isLoading = loadingKey == playerKey
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.border, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(colors.accent)
                    .clickable { AudioPlaybackManager.toggle(context, playerKey, url) },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner is checked before the pause icon, so a key that is both loading and
                // playing shows the spinner.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else if (isPlaying) {
                    Icon(
                        Icons.Filled.Pause,
                        contentDescription = "Пауза",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                } else {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = "Воспроизвести",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Headphones,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.accent,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "Аудио",
                        color = colors.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // The status text is checked in the opposite order to the icon: playing wins over
                // loading here.
                Text(
                    text = if (isPlaying) {
                        "Воспроизводится…"
                    } else if (isLoading) {
                        "Загрузка…"
                    } else {
                        "Нажмите, чтобы прослушать"
                    },
                    color = colors.secondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Shows an image cropped to at most 320dp high. Tapping it opens the full image fitted inside a
 * dialog.
 */
@Composable
private fun PhotoContent(url: String, colors: ColorTokens) {
    // The expanded flag is local to this composable, so each photo opens and closes its own
    // dialog.
    var expanded by remember { mutableStateOf(false) }
    AsyncImage(
        model = url,
        contentDescription = "Изображение",
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable { expanded = true },
        contentScale = ContentScale.Crop,
    )
    if (expanded) {
        Dialog(
            onDismissRequest = { expanded = false },
            properties = DialogProperties(),
        ) {
            // Tapping the enlarged image, or dismissing the dialog, resets the flag and removes
            // the dialog from composition.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = false },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Chooses the media view from the type that detectMediaType reports for the URL. postId is only
 * needed to key audio playback.
 */
@Composable
fun MediaContent(url: String, postId: String) {
    val colors = AppColors.current
    when (detectMediaType(url)) {
        MediaType.IMAGE -> PhotoContent(url, colors)
        MediaType.VIDEO -> VideoContent(url, colors)
        MediaType.AUDIO -> AudioPlayer(url, postId, colors)
    }
}

/**
 * Shows an inline 16:9 video backed by an ExoPlayer that this composable creates and releases,
 * plus a button that opens a fullscreen dialog.
 */
@Composable
private fun VideoContent(url: String, colors: ColorTokens) {
    val context = LocalContext.current
    val errorReporter: MediaErrorReporter = koinInject()
    var showFullscreen by remember { mutableStateOf(false) }
    // The player is rebuilt only when url changes. Recompositions with the same URL reuse the
    // buffered instance.
    val player = remember(url) {
        val builder = ExoPlayer.Builder(context)
        // The load control and optional cache factory must be set on the builder before build(),
        // because they configure how media is fetched and buffered.
        builder.setLoadControl(PlayerConfig.loadControl())
        // Read through the shared cache when one is configured
        PlayerConfig.cacheDataSourceFactory?.let {
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(it))
        }
        builder.build().apply {
            // Playback errors are handed to the injected reporter, and the listener's message is
            // shown to the user as a short toast.
            addListener(
                PlayerErrorListener(errorReporter) { message: String ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            )
            setMediaItem(MediaItem.fromUri(url))
            // prepare() starts loading and buffering, but with playWhenReady false the video does
            // not start until the user presses play in the PlayerView.
            playWhenReady = false
            prepare()
        }
    }
    // The playback listener is keyed to the player, so a new player for a new URL gets its own
    // listener with its URL set.
    val playbackListener = remember(player) {
        VideoPlaybackListener(player, "video_feed").also {
            player.addListener(it)
            it.setUrl(url)
        }
    }
    // Keyed on the player, the cleanup runs when the URL changes, as well as when the view leaves
    // composition. It removes the listener before release so the old instance is torn down fully.
    DisposableEffect(player) {
        onDispose {
            player.removeListener(playbackListener)
            player.release()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
    ) {
        // The factory runs once for the view; update rebinds the view to whichever player is current.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply { this.player = player }
            },
            update = { view -> view.player = player },
            modifier = Modifier.fillMaxSize(),
        )
        IconButton(
            onClick = { showFullscreen = true },
            modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
        ) {
            Icon(Icons.Filled.Fullscreen, contentDescription = null, tint = Color.White)
        }
    }
    if (showFullscreen) {
        // The dialog receives only the URL and a close callback, not this player. Closing the
        // dialog clears the flag and removes it from composition.
        FullscreenVideoDialog(url, { showFullscreen = false })
    }
}
