/*
 * Shows one feed post in full, driven by FeedViewModel: the screen asks the view model to load the
 * post and its comments for postId, then renders whatever uiState holds once selectedPost carries
 * that id. A post flagged as a methodology block whose body parses into sections is drawn section
 * by section through methodologyItems; any other post gets an author row, title, media, body,
 * likes and a comment list. Media URLs are sorted by detectMediaType into images, tappable video
 * previews that open a full-screen dialog, and audio rows that share ChatAudioPlayer's single
 * playing and preparing keys. A comment is typed into local state and handed to addComment when
 * sent.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midedor.app.media.ChatAudioPlayer
import com.midedor.app.ui.chat.FullscreenVideoDialog
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.components.BackButton
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.UserRole

/**
 * One post with its comments. A methodology post is laid out in its sections and takes no
 * comments.
 */
@Composable
fun PostDetailScreen(
    postId: String,
    viewModel: FeedViewModel,
    onBackClick: () -> Unit,
) {
    val colors = CalmSpeechTheme.colors
    val state = viewModel.uiState
    // selectedPost may still hold another post until loadPost replaces it.
    val post = state.selectedPost?.takeIf { it.id == postId }
    // Not keyed on postId, so a half-typed draft survives recomposition and stays if this same
    // screen instance is later shown with another postId.
    val comment = remember { mutableStateOf("") }
    // Keyed on postId, so the load reruns only when a different post is shown.
    LaunchedEffect(postId) {
        // Both loads always run together, so the post and its comment list are requested for the
        // same id.
        viewModel.loadPost(postId)
        viewModel.loadComments(postId)
    }
    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clearing selectedPost before navigating back means the next detail screen starts
            // from an empty selection instead of this post.
            BackButton(onClick = {
                viewModel.clearSelectedPost()
                onBackClick()
            })
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Публикация",
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The indicator shows only while there is no post to display.
        if (post == null) {
            // The spinner also covers the moment before any load has begun: with isLoadingPost
            // false and error null it still shows, and the error text appears only once loading
            // has stopped and error is set.
            if (state.isLoadingPost || state.error == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }
            } else {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(state.error, color = colors.textSecondary, fontSize = 14.sp)
                }
            }
            // Leaving the Column lambda here skips the list and the input bar, so nothing below
            // ever runs with a null post.
            return@Column
        }
        // Parsed once per body; null when the post is no methodology block or has no sections.
        val methodology = remember(post.id, post.body) {
            if (post.isMethodologyBlock) parseMethodologyBody(post.body) else null
        }
        // weight(1f) gives the list all height left between the top bar and the comment bar, so
        // the bar stays pinned at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 20.dp),
        ) {
            if (methodology != null) {
                // In this branch no comments, likes or media are listed; the post is shown only
                // through its parsed sections.
                item { PostDetailMethodologyItem(post) }
                methodologyItems(methodology)
            } else {
                item { AuthorHeaderItem(post, methodology, colors) }
                item { PostDetailTitleItem(post, methodology, colors) }
                // Each media URL becomes its own lazy item, so a post with three URLs adds three
                // rows between title and body, each typed separately by PostMedia.
                items(post.mediaUrls) { url ->
                    PostMedia(url, post.title, post.id)
                }
                item { PostBodyItem(post, colors) }
                item { PostDetailLikesRow(colors, post, viewModel) }
                item { PostDetailCommentsHeader(colors) }
                // The inline spinner appears only for the first load; when comments are already
                // listed, a reload keeps them on screen without it.
                if (state.isLoadingComments && state.comments.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = colors.primary, strokeWidth = 2.dp)
                        }
                    }
                }
                // Comment ids serve as lazy keys, and LazyColumn requires keys to be unique, so
                // two comments with the same id cannot both be listed.
                items(state.comments, key = { it.id }) { item -> CommentItem(item, colors) }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
        // Methodology blocks get no comment input bar.
        if (!post.isMethodologyBlock) {
            // The check is on the flag, not on methodology, so a methodology block whose body
            // yields no sections is drawn with the regular layout and comment list, yet still gets
            // no input bar.
            HorizontalDivider(color = colors.border)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.background)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // singleLine keeps the bar one row high; longer text scrolls sideways inside the
                // field.
                TextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Комментарий...") },
                    singleLine = true,
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colors.surface,
                        unfocusedContainerColor = colors.surface,
                        cursorColor = colors.primary,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                IconButton(
                    onClick = {
                        if (comment.value.isNotBlank()) {
                            // isNotBlank turns away input such as "   ", but text that passes is
                            // sent untrimmed; the field is cleared right after the call, without
                            // waiting for the result.
                            viewModel.addComment(postId, comment.value)
                            comment.value = ""
                        }
                    },
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(colors.primary),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}

/** The sections of a methodology post, each with its heading, in the order of the body. */
private fun LazyListScope.methodologyItems(sections: MethodologySections) {
    // Each block adds items only when its section is non-empty, so headings never stand alone;
    // sections holding only a credo yield just the credo item, the CTA item and the closing
    // spacer.
    if (sections.intro.isNotEmpty()) {
        item {
            Text(methodologyBoldLead(sections.intro), color = CalmSpeechTheme.colors.textPrimary, fontSize = 16.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(16.dp))
        }
    }
    if (sections.credentials.isNotEmpty()) {
        // The heading and each bullet are separate lazy items, so a long list is composed line by
        // line as it scrolls into view.
        item { HighlightedLine("РЕГАЛИИ"); Spacer(Modifier.height(12.dp)) }
        items(sections.credentials) { line -> BulletLine(line) }
        item { Spacer(Modifier.height(18.dp)) }
    }
    if (sections.collaboration.isNotEmpty()) {
        item { HighlightedLine("КАК Я РАБОТАЮ"); Spacer(Modifier.height(12.dp)) }
        items(sections.collaboration) { line -> BulletLine(line) }
        item { Spacer(Modifier.height(18.dp)) }
    }
    if (sections.reviewsCTA.isNotEmpty()) {
        item { ReviewsCta(sections.reviewsCTA); Spacer(Modifier.height(18.dp)) }
    }
    if (sections.credo.isNotEmpty()) {
        item { CredoSection(sections.credo); Spacer(Modifier.height(18.dp)) }
    }
    if (sections.antiPrinciples.isNotEmpty()) {
        item { HighlightedLine("ЧТО Я НЕ ДЕЛАЮ", highlight = true); Spacer(Modifier.height(12.dp)) }
        items(sections.antiPrinciples) { line -> BulletLine(line) }
        item { Spacer(Modifier.height(18.dp)) }
    }
    // The CTA and the 32 dp bottom spacer are always added, even when every section above is
    // empty.
    item { MethodologyCtaItem(sections) }
    item { Spacer(Modifier.height(32.dp)) }
}

@Composable
private fun BulletLine(text: String) {
    val colors = CalmSpeechTheme.colors
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        // The 8 dp top padding moves the 6 dp dot down from the row top toward the first line of
        // text instead of the middle of a wrapped block.
        Box(
            Modifier
                .padding(top = 8.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(colors.primary)
        )
        Spacer(Modifier.width(12.dp))
        // The text gets the rest of the row after the dot and spacer, so long lines wrap beside
        // the dot.
        Text(methodologyBoldLead(text), color = colors.textPrimary, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/** A section heading with a short underline; [highlight] marks it in the warm accent. */
@Composable
private fun HighlightedLine(text: String, highlight: Boolean = false) {
    val colors = CalmSpeechTheme.colors
    // One color drives both the label and its underline, which is drawn at 35 % alpha.
    val color = if (highlight) colors.accentWarm else colors.primary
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

@Composable
private fun CredoSection(credo: String) {
    val colors = CalmSpeechTheme.colors
    // IntrinsicSize.Min gives the row the height of its text, so the bar matches it.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight()
                .background(colors.primary, RoundedCornerShape(2.dp))
        )
        Spacer(Modifier.width(16.dp))
        // weight(1f) keeps the column inside the space left after the bar, so long credo text
        // wraps rather than pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "МОЁ КРЕДО",
                color = colors.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = methodologyCredoAnnotated(credo),
                color = colors.textPrimary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
    }
}

@Composable
private fun ReviewsCta(reviewsCTA: String) {
    val colors = CalmSpeechTheme.colors
    // Background and border use the same 20 dp shape, so the outline follows the tinted fill
    // exactly.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(colors.secondary.copy(alpha = 0.18f), colors.primary.copy(alpha = 0.1f))),
                RoundedCornerShape(20.dp),
            )
            .border(1.dp, colors.secondary.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
    ) {
        Row(modifier = Modifier.padding(16.dp)) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(colors.secondary.copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = colors.secondary,
                )
            }
            Spacer(Modifier.width(16.dp))
            // weight(1f) lets the review text wrap beside the 48 dp icon circle instead of
            // overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Отзывы родителей",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(text = reviewsCTA, color = colors.textPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

@Composable
private fun CommentItem(comment: Comment, colors: CalmSpeechColors) {
    // The author badge is decided by the role the server gives the commenter, not by the name.
    val isAuthor = comment.userRole == UserRole.DOCTOR
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Avatar(
            name = comment.userName,
            imageUrl = comment.userAvatarUrl,
            size = AvatarSize.COMMENT,
            isDoctor = isAuthor,
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = comment.userName,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.width(8.dp))
                // The time label sits right after the name on the same line, both centered
                // vertically.
                Text(
                    text = formatTimeAgo(comment.createdAt),
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(3.dp))
            Text(
                text = comment.text,
                color = colors.textPrimary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/** An image, a video preview that opens full screen, or an audio player. */
@Composable
private fun PostMedia(url: String, title: String?, postId: String) {
    val colors = CalmSpeechTheme.colors
    // Keyed on url, so the full-screen flag starts over as false whenever this slot gets a
    // different URL.
    val showVideo = remember(url) { mutableStateOf(false) }
    when (detectMediaType(url)) {
        PostMediaType.Image -> AsyncImage(
            model = url,
            contentDescription = title ?: "Изображение",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.FillWidth,
        )
        // The preview has a fixed 200 dp height, and Crop fills it while keeping the image aspect
        // ratio.
        PostMediaType.Video -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.border.copy(alpha = 0.4f))
                .clickable { showVideo.value = true },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Drawn after the AsyncImage in the same Box, so the play icon sits on top of the
            // preview.
            Icon(
                imageVector = Icons.Filled.PlayCircle,
                contentDescription = "Видео",
                tint = Color.White,
                modifier = Modifier.size(48.dp),
            )
        }
        PostMediaType.Audio -> Box(Modifier.padding(bottom = 12.dp)) { AudioPlayer(url, postId, colors) }
    }
    // The dialog is declared outside the when, but only the video tap sets the flag, so it opens
    // only for video URLs.
    if (showVideo.value) {
        FullscreenVideoDialog(url = url, onDismiss = { showVideo.value = false })
    }
}

/** From app/feed/PostContent.kt's AudioPlayer: the post's audio plays through [ChatAudioPlayer]. */
@Composable
private fun AudioPlayer(url: String, postId: String, colors: CalmSpeechColors) {
    val context = LocalContext.current
    // Identifies this post's audio in the shared playback state
    val playerKey = remember(url, postId) { "$postId|$url" }
    // collectAsState recomposes this row whenever either shared key changes, which is how a tap on
    // another post's audio clears this row's pause icon.
    val playingKey by ChatAudioPlayer.currentlyPlayingId.collectAsState()
    val loadingKey by ChatAudioPlayer.preparingId.collectAsState()
    // The player exposes one playing key and one loading key, so at most one AudioPlayer at a
    // time shows the pause icon or the spinner.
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
            // The clip comes before clickable, so the touch ripple stays inside the 44 dp circle.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .clickable { ChatAudioPlayer.playOrToggle(playerKey, url, context) },
                contentAlignment = Alignment.Center,
            ) {
                // Loading is checked before playing, so the spinner replaces both icons while the
                // key is loading.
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
                        tint = colors.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "Аудио",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(2.dp))
                // Here playing is checked before loading, the reverse of the icon order: if both
                // keys matched, the button would show the spinner while this text reads as
                // playing.
                Text(
                    text = if (isPlaying) {
                        "Воспроизводится…"
                    } else if (isLoading) {
                        "Загрузка…"
                    } else {
                        "Нажмите, чтобы прослушать"
                    },
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
