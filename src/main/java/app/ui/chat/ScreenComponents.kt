/*
 * Holds the chat feature's Compose building blocks and the helpers they use. These include sheets,
 * popups, a search bar, a consultation form, a dial pad, a step row, a post detail screen and a
 * typing indicator. Non-UI helpers copy streams into files, memory-map content URIs, guess media
 * types from URLs and turn `*`-delimited text into a styled `AnnotatedString`. `parseMarkdown`
 * depends on `findMatchIndices` and `matchesAt`, calling `findMatchIndices` three times with a
 * growing set of used positions. The file-level suppression lets this file reference declarations
 * that are otherwise not visible to it, such as the context menu popup pieces used by
 * `showAsyncContent`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ui.chat

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.StrictMode
import android.util.Log
import android.widget.Toast
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.contextmenu.ContextMenuPopup
import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProvider
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.contextmenu.ContextMenuState
import androidx.compose.foundation.contextmenu.contextMenuGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.reflect.KClass

/**
 * Shows the quick-actions modal sheet with rounded top corners. The content's selection, item list
 * and text state is created here and handed to `QuickActionsContent`, so that state lives as long
 * as this sheet stays in the composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun showQuickActions(onDismiss: () -> Unit, onCameraClick: () -> Unit, onGalleryClick: () -> Unit, onFileClick: () -> Unit, onLocationClick: () -> Unit, dataStore: DataStore, callbacks: ChatCallbacks) {
    val colors = LocalAppColors.current
    // Starts at 0 and is only remembered, not saved, so it resets whenever the sheet leaves and
    // re-enters the composition.
    val selectedIndex = remember { mutableStateOf(0) }
    val items = remember { mutableStateOf(emptyList<Any>()) }
    val text = remember { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surface
    ) {
        QuickActionsContent(colors, onCameraClick, onLocationClick, onGalleryClick, dataStore, onFileClick, callbacks, items, selectedIndex, text)
    }
}

/**
 * Draws a 40 dp square button in `ButtonShape` with a one-dp border and a close icon. The whole
 * surface, border included, is the click target. The icon has no content description.
 */
@Composable
fun showCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    Surface(
        modifier = modifier
            .size(40.dp)
            .border(1.dp, colors.border, ButtonShape)
            .clickable(onClick = onClick),
        shape = ButtonShape,
        color = colors.surfaceVariant
    ) {
        Icon(Icons.Default.Close, contentDescription = null, tint = colors.primary)
    }
}

/**
 * Opens the message action menu as a focusable popup pinned to the top end for the user's own
 * messages and to the top start for others. Focusable lets the popup take key input such as back
 * presses, which reach `onDismissRequest`. Every callback is forwarded unchanged to
 * `MessageActionMenu`, including the nullable info and copy actions.
 */
@Composable
fun showMessageMenu(message: MessageUiModel, isOwn: Boolean, onDismiss: () -> Unit, onReplyClick: () -> Unit, onForwardClick: () -> Unit, onEditClick: () -> Unit, onPinClick: () -> Unit, onUnpinClick: () -> Unit, onDeleteClick: () -> Unit, onReactClick: (String) -> Unit, onInfoClick: (() -> Unit)?, onCopyClick: (() -> Unit)?) {
    val context = LocalContext.current
    val colors = LocalAppColors.current
    Popup(
        alignment = if (isOwn) Alignment.TopEnd else Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        MessageActionMenu(colors = colors, context = context, message = message, isOwn = isOwn, onDismiss = onDismiss, onReplyClick = onReplyClick, onForwardClick = onForwardClick, onEditClick = onEditClick, onPinClick = onPinClick, onUnpinClick = onUnpinClick, onDeleteClick = onDeleteClick, onReactClick = onReactClick, onInfoClick = onInfoClick, onCopyClick = onCopyClick)
    }
}

/**
 * Draws a one-row search bar: a weighted text field, a match counter, previous/next arrows and a
 * close button. `position` is zero-based and is shown one-based. For example, position 2 with
 * count 5 reads "3 из 5".
 */
@Composable
fun showSearchBar(query: String, onQueryChange: (String) -> Unit, onClose: () -> Unit, count: Int, index: Int, position: Int, onPrevious: () -> Unit, onNext: () -> Unit) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceVariant)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Поиск", color = colors.secondary) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = colors.secondary) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                cursorColor = colors.accent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        // The counter only appears once the query has non-whitespace text, so an empty or blank
        // query shows no "0".
        if (!query.isBlank()) {
            Text(
                text = if (count == 0) "0" else "${position + 1} из $count",
                color = colors.secondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // Navigation arrows exist only when there is at least one match; with zero matches only
        // the close button follows the field.
        if (count > 0) {
            IconButton(onClick = onPrevious, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = null, tint = colors.primary)
            }
            IconButton(onClick = onNext, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = colors.primary)
            }
        }
        IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Close, contentDescription = null, tint = colors.primary)
        }
    }
}

/**
 * Consultation request form. Name and contact are seeded from the profile. Validation errors
 * appear only after the first submit press, and the screen reacts to the view model's success and
 * error state through effects. On success it shows a toast, resets the view model and calls
 * `navHandler` to leave.
 */
@Composable
fun showConsultationForm(consultationViewModel: ConsultationViewModel, profileViewModel: ProfileViewModel, navHandler: NavActionHandler) {
    val colors = LocalAppColors.current
    // Read straight from `uiState.value` on each composition, so the effects and the button below
    // follow the latest view model state.
    val state = consultationViewModel.uiState.value
    val profile = profileViewModel.getState().user
    val context = LocalContext.current
    // Keyed by profile id, so when the profile loads or changes the field is re-seeded and any
    // text typed so far is discarded.
    var name = remember(profile?.id) { mutableStateOf(profile?.name ?: "") }
    // Falls back from email to phone to empty; a profile with only a phone pre-fills the contact
    // field with it.
    var email = remember(profile?.id) { mutableStateOf(profile?.email ?: profile?.phone ?: "") }
    var date = remember { mutableStateOf("") }
    var topic = remember { mutableStateOf("") }
    var message = remember { mutableStateOf("") }
    // Stays false until the submit button is first pressed, keeping required-field errors hidden
    // on a fresh form.
    var submitted = remember { mutableStateOf(false) }
    // Keyed on the success flag, so it runs once per change. The toast and navigation only fire
    // when the flag turns true.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) {
            Toast.makeText(context, "Заявка отправлена", Toast.LENGTH_SHORT).show()
            // Clears the success state before leaving, so the view model no longer reports success
            // after this screen closes.
            consultationViewModel.resetState()
            navHandler()
        }
    }
    // Keyed on the error value, so an identical error reported twice in a row shows only one
    // toast; a null error shows nothing.
    LaunchedEffect(state.error) {
        state.error?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            showCloseButton(navHandler)
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Запись на консультацию",
                color = colors.primary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HeadingFontFamily
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Оставьте заявку и администратор свяжется с вами в ближайшее время.",
            color = colors.secondary,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(20.dp))
        AppTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = "Имя",
            placeholder = "Ваше имя",
            error = if (submitted.value && name.value.isBlank()) "Введите имя" else null
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = "Контакт для связи",
            placeholder = "Email или телефон",
            error = if (submitted.value && email.value.isBlank()) "Укажите контакт" else null
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = date.value,
            onValueChange = { date.value = it },
            label = "Желаемая дата (необязательно)",
            placeholder = "Например: на следующей неделе"
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = topic.value,
            onValueChange = { topic.value = it },
            label = "Тема",
            placeholder = "Коротко о чём хотите поговорить",
            error = if (submitted.value && topic.value.isBlank()) "Введите тему" else null
        )
        Spacer(Modifier.height(12.dp))
        AppTextField(
            value = message.value,
            onValueChange = { message.value = it },
            label = "Сообщение (необязательно)",
            placeholder = "Опишите вопрос подробнее...",
            singleLine = false
        )
        Spacer(Modifier.height(24.dp))
        // Pressing always sets `submitted`, which reveals errors. The request is only sent when
        // name, contact and topic are all non-blank; date and message may be empty. The button is
        // disabled and shows loading while the view model reports submitting.
        PrimaryButton(
            text = "Отправить заявку",
            onClick = {
                submitted.value = true
                if (name.value.isNotBlank() && email.value.isNotBlank() && topic.value.isNotBlank()) {
                    // Argument order is name, contact, topic, message, date, which differs from
                    // the order the fields are laid out in.
                    consultationViewModel.submit(name.value, email.value, topic.value, message.value, date.value)
                }
            },
            enabled = !state.isSubmitting,
            isLoading = state.isSubmitting
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Renders the context menu popup for `state` at the position where it was opened. `onRetry` fills
 * the popup's dismiss slot.
 */
@Composable
fun showAsyncContent(state: ContextMenuState, onRetry: () -> Unit, modifier: Modifier = Modifier, content: ContextMenuScope.() -> Unit) {
    val status = state.status
    // The menu is only shown while the state is open at a position
    if (status !is ContextMenuState.Status.Open) return
    // Remembered per status, so a menu reopened at another offset gets a new provider; the float
    // offset is rounded to whole pixels.
    val positionProvider = remember(status) { ContextMenuPopupPositionProvider(status.offset.round()) }
    ContextMenuPopup(positionProvider, onRetry, modifier, content)
}

/**
 * Wraps `overlayContent` in a box that can open a context menu. The menu content is rendered by
 * `showAsyncContent` whenever the state is open.
 */
@Composable
fun showOverlay(state: ContextMenuState, onDismiss: () -> Unit, content: ContextMenuScope.() -> Unit, modifier: Modifier = Modifier, visible: Boolean = true, overlayContent: @Composable () -> Unit) {
    // When `visible` is false no gestures are attached, so the menu cannot be opened from this
    // box, though an already open state still renders.
    val finalModifier = if (visible) modifier.contextMenuGestures(state) else modifier
    // `propagateMinConstraints` passes the box's minimum size on to its children, so the wrapped
    // content fills at least what the box was given.
    Box(modifier = finalModifier, propagateMinConstraints = true) {
        overlayContent()
        showAsyncContent(state, onDismiss, content = content)
    }
}

/**
 * Numeric keypad laid out as four rows of three 72 dp circular keys. Digit keys report their label
 * through `onDigit`; the delete key calls `onDelete`. The optional key in the bottom-left corner
 * calls `onBio`.
 */
@Composable
fun showDialPad(onDigit: (String) -> Unit, onDelete: () -> Unit, onBio: (() -> Unit)?) {
    val colors = LocalAppColors.current
    // The bottom-left cell becomes the "bio" key only when `onBio` is given; otherwise it is an
    // empty label that renders as a blank 72 dp spacer, keeping "0" centred.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(if (onBio != null) "bio" else "", "0", "del")
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Labels "", "del" and "bio" are reserved. Any other label is treated as a digit
                // key and passed to `onDigit` as its text, for example "7".
                row.forEach { key ->
                    when (key) {
                        "" -> Spacer(Modifier.size(72.dp))
                        "del" -> Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .clickable(onClick = onDelete),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Backspace, "Удалить", Modifier.size(24.dp), tint = colors.primary)
                        }
                        "bio" -> Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .clickable { onBio?.invoke() },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Backspace, "Биометрия", Modifier.size(28.dp), tint = colors.accent)
                        }
                        else -> Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(colors.surfaceVariant)
                                .border(1.dp, BorderColor, CircleShape)
                                .clickable { onDigit(key) },
                            contentAlignment = Alignment.Center
                        ) {
                            // Only digit keys get the filled background and border; the delete and
                            // bio keys are bare circles.
                            Text(key, color = colors.primary, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed row of four 18 dp dots, filling the first `count` with the accent colour and
 * outlining the rest. For example, count 2 fills dots 0 and 1. Count 0 or less fills none, and 4
 * or more fills all four.
 */
@Composable
fun showStepIndicator(count: Int, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(4) { index ->
            Box(
                Modifier
                    .size(18.dp)
                    .clip(CircleShape)
                    .then(
                        if (index < count) Modifier.background(colors.accent)
                        else Modifier.background(colors.surfaceVariant).border(2.dp, BorderColor, CircleShape)
                    )
            )
        }
    }
}

/**
 * Post detail screen. It loads the post by id and shows a header with a close button, then the
 * post and comments in a lazy list. Methodology posts are first parsed from their HTML body into
 * structured sections. Ordinary posts get a comment input bar at the bottom.
 */
@Composable
fun showPostDetail(postId: String, feedViewModel: FeedViewModel, navHandler: NavActionHandler) {
    val colors = LocalAppColors.current
    // Fetched on every composition, so `post` and loading flags reflect whatever the view model
    // currently holds.
    val state = feedViewModel.getUiState()
    val post = state.selectedPost
    var comment = remember { mutableStateOf("") }
    // Runs again only when `postId` changes, not on every recomposition.
    LaunchedEffect(postId) { feedViewModel.loadPost(postId) }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clears the selected post before navigating, so the view model does not keep this
            // post as the selection after the screen closes.
            showCloseButton(onClick = {
                feedViewModel.clearSelectedPost()
                navHandler()
            })
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Публикация",
                color = colors.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = HeadingFontFamily
            )
        }
        // The spinner only shows while loading with no post yet. A post already held stays visible
        // during a reload. When not loading and no post exists, only the header is drawn.
        if (state.isLoading && post == null) {
            LoadingIndicator()
        } else if (post != null) {
            // Non-methodology posts skip parsing entirely and pass null to the list items.
            val methodology: MethodologyContent? = if (post.isMethodologyBlock) {
                // Parsing is cached per body text, so it reruns only when the post body changes.
                remember(post.body) {
                    val raw = post.body
                    // Paragraph ends and line breaks become newlines, every other tag is dropped
                    val withBreaks = raw.replace("<p>", "").replace("</p>", "\n").replace("<br>", "\n").replace("<br/>", "\n")
                    // Example: "<p>Hi<br>there</p><b>x</b>" becomes "Hi\nthere\nx" after the
                    // replacements, the tag regex and trimming.
                    val text = Regex("<[^>]+>").replace(withBreaks, "").trim()
                    // Splits on `MethodologyParser.SECTION_REGEX` and drops blank pieces. If
                    // nothing is left, the whole result is null.
                    val blocks = MethodologyParser.SECTION_REGEX.split(text, 0).map { it.trim() }.filter { it.isNotEmpty() }
                    if (blocks.isEmpty()) {
                        null
                    } else {
                        val first = blocks[0]
                        // The title ends at the earliest section marker found in the first block
                        val cutIndex = MethodologyParser.TITLE_MARKERS
                            .mapNotNull { marker -> first.indexOf(marker).takeIf { it >= 0 } }
                            .minOrNull()
                        val title = if (cutIndex != null) first.substring(0, cutIndex).trim() else first.trim()
                        // Steps are first taken from the first block, using the marker that
                        // `extractItems` splits on.
                        var steps = MethodologyParser.extractItems("\uD83D\uDD39", first)
                        var benefits: List<String> = emptyList()
                        var source = ""
                        var insight = ""
                        var highlight = ""
                        var support = ""
                        var mistakes: List<String> = emptyList()
                        // Each later block is classified by the first marker test that matches, in
                        // this order: benefits, insight, mistakes, then highlight/support. A block
                        // with several markers counts only as the first. A later block of the same
                        // kind overwrites benefits, source, insight or mistakes set by an earlier
                        // one.
                        for (block in blocks.drop(1)) {
                            if (block.contains("\u2705")) {
                                benefits = MethodologyParser.extractItems("\u2705", block)
                                val bookIndex = block.indexOf("\uD83D\uDCD6")
                                if (bookIndex >= 0) {
                                    // The source is everything from the first occurrence of its
                                    // marker to the block's end, with every such marker removed
                                    // and its lines joined by single spaces.
                                    source = block.substring(bookIndex)
                                        .removePrefix("\uD83D\uDCD6")
                                        .replace("\uD83D\uDCD6", "")
                                        .lines()
                                        .joinToString(" ") { it.trim() }
                                        .trim()
                                    // The source line may have been captured as part of the last benefit
                                    if (benefits.isNotEmpty()) {
                                        // Example: a last benefit "Rest more <marker> Some title"
                                        // is cut to "Rest more". A last benefit that is only the
                                        // marker and title leaves an empty rest and is dropped.
                                        val last = benefits.last()
                                        val lastBookIndex = last.indexOf("\uD83D\uDCD6")
                                        if (lastBookIndex >= 0) {
                                            val rest = last.substring(0, lastBookIndex).trim()
                                            benefits = if (rest.isEmpty()) benefits.dropLast(1) else benefits.dropLast(1) + rest
                                        }
                                    }
                                }
                            } else if (block.contains("\uD83D\uDC8E")) {
                                // The insight is the lines after the first line holding its
                                // marker. For example, lines "intro", "<marker> heading", "a", "b"
                                // give "a\nb".
                                val lines = block.split("\n")
                                val markerIndex = lines.indexOfFirst { it.contains("\uD83D\uDC8E") }
                                // If the marker is on the last line there is nothing after it, so
                                // the whole block minus the marker is used instead.
                                insight = if (markerIndex >= 0 && markerIndex + 1 < lines.size) {
                                    lines.subList(markerIndex + 1, lines.size).joinToString("\n").trim()
                                } else {
                                    block.replace("\uD83D\uDC8E", "").trim()
                                }
                            } else if (block.contains("\u2715")) {
                                mistakes = MethodologyParser.extractItems("\u2715", block)
                            } else if (block.contains("\u2728") || block.contains("\uD83D\uDC9A")) {
                                // Blank lines are removed first, so `lines.first()` below is the
                                // first non-blank trimmed line.
                                val lines = block.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                                for (line in lines) {
                                    // Lines starting with a marker win over lines that merely
                                    // contain it. Each field is filled only once, by the first
                                    // qualifying line across all such blocks.
                                    if (line.startsWith("\u2728") && highlight.isEmpty()) {
                                        highlight = line.removePrefix("\u2728").trim()
                                        continue
                                    }
                                    if (line.startsWith("\uD83D\uDC9A") && support.isEmpty()) {
                                        support = line.removePrefix("\uD83D\uDC9A").trim()
                                        continue
                                    }
                                    if (highlight.isEmpty() && line.contains("\u2728")) {
                                        highlight = line.replace("\u2728", "").trim()
                                        continue
                                    }
                                    if (support.isEmpty() && line.contains("\uD83D\uDC9A")) {
                                        support = line.replace("\uD83D\uDC9A", "").trim()
                                    }
                                }
                                // Without a highlight marker at line start or inside, the block's
                                // first line becomes the highlight.
                                if (highlight.isEmpty() && lines.isNotEmpty()) {
                                    highlight = lines.first()
                                }
                            }
                        }
                        // Steps may live in a later block when the first one has none
                        if (steps.isEmpty()) {
                            // Blocks holding the benefits marker are skipped here, since their
                            // marker lines belong to the benefits list.
                            val stepsBlock = blocks.drop(1).firstOrNull { it.contains("\uD83D\uDD39") && !it.contains("\u2705") }
                            if (stepsBlock != null) {
                                steps = MethodologyParser.extractItems("\uD83D\uDD39", stepsBlock)
                            }
                        }
                        // A post with neither steps nor benefits is not treated as methodology
                        // content, and null is passed on.
                        if (steps.isEmpty() && benefits.isEmpty()) {
                            null
                        } else {
                            MethodologyContent(title, steps, benefits, source, insight, mistakes, highlight, support)
                        }
                    }
                }
            } else {
                null
            }
            // The list takes all remaining height through its weight, which keeps the comment bar
            // pinned at the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 20.dp)
            ) {
                postDetailItems(post, methodology, state, state.comments, colors, feedViewModel)
            }
            // Methodology posts get no comment input; only ordinary posts show the divider and
            // text field bar.
            if (!post.isMethodologyBlock) {
                HorizontalDivider(color = colors.border)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surfaceVariant)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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
                            cursorColor = colors.accent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                    Spacer(Modifier.width(10.dp))
                    IconButton(
                        onClick = {
                            if (comment.value.isNotBlank()) {
                                // Uses the `postId` parameter rather than the loaded post's id.
                                // The field is cleared right after the call, whatever the view
                                // model does with it.
                                feedViewModel.addComment(postId, comment.value)
                                comment.value = ""
                            }
                        },
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colors.accent)
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Shows three pulsing dots followed by the user's name and a typing label. Each dot's alpha
 * animates between 0.4 and 1 on a shared infinite transition, reversing each cycle.
 */
@Composable
fun showTypingIndicator(userName: String) {
    val colors = LocalAppColors.current
    val transition = rememberInfiniteTransition(label = "typing")
    Row(
        modifier = Modifier.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each dot's tween is delayed by index times 200 ms (0, 200 and 400 ms), so the three dots
        // do not pulse in step.
        repeat(3) { index ->
            val dotAlpha = transition.animateFloat(
                initialValue = 0.4f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(durationMillis = 1400, delayMillis = index * 200), RepeatMode.Reverse),
                label = "dot_$index"
            )
            // Alpha is applied before the clip and background, so the fade affects the dot's fill.
            Box(
                Modifier
                    .size(6.dp)
                    .alpha(dotAlpha.value)
                    .clip(CircleShape)
                    .background(colors.secondary)
            )
        }
        Spacer(Modifier.width(5.dp))
        Text(
            text = userName + " печатает...",
            color = colors.secondary,
            fontSize = 13.sp
        )
    }
}

/**
 * Closes the given resource if it is non-null. Null is a no-op, and an `IOException` from `close`
 * is swallowed. Other exceptions still propagate.
 */
fun closeQuietly(closeable: Closeable?) {
    closeable?.let {
        try {
            it.close()
        } catch (e: IOException) {
            // Ignored
        }
    }
}

/**
 * Copies a raw resource into `file` and returns whether the copy succeeded. The resource stream is
 * always closed in `finally`, even if the copy throws. A missing resource id throws from
 * `openRawResource` and is not caught here.
 */
fun copyResourceToFile(file: File, resources: Resources, resId: Int): Boolean {
    var inputStream: InputStream? = null
    return try {
        inputStream = resources.openRawResource(resId)
        // `copyStreamToFile` does not close its input, so closing the stream is left to this
        // function.
        copyStreamToFile(file, inputStream)
    } finally {
        closeQuietly(inputStream)
    }
}

/**
 * Copies all bytes from `inputStream` into `file` and returns true on success, or false after
 * logging an `IOException`. The input stream is left open for the caller to close.
 */
fun copyStreamToFile(file: File, inputStream: InputStream): Boolean {
    // Disk writes are permitted for this thread's StrictMode policy during the copy. The returned
    // old policy is restored in `finally` on every path.
    val oldPolicy = StrictMode.allowThreadDiskWrites()
    var out: FileOutputStream? = null
    try {
        // The second argument, false, truncates any existing file instead of appending.
        out = FileOutputStream(file, false)
        val buffer = ByteArray(1024)
        var read: Int
        // Reads in 1024-byte chunks until `read` returns -1 and writes only the bytes actually
        // read each time. For example, a 2500-byte stream is written as 1024, 1024 and 452.
        while (inputStream.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
        return true
    } catch (e: IOException) {
        Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
        return false
    } finally {
        closeQuietly(out)
        StrictMode.setThreadPolicy(oldPolicy)
    }
}

/**
 * Guesses a media type from a URL by lowercasing it and checking path segments and file endings.
 * Video is tested before audio, so "/video/clip.mp3" counts as Video. Anything unmatched,
 * including an empty string, is Image.
 */
fun detectMediaType(url: String): MediaType {
    val normalized = url.lowercase()
    return when {
        normalized.contains("/videos/") ||
            normalized.contains("/video/") ||
            normalized.endsWith(".mp4") ||
            normalized.endsWith(".mov") ||
            normalized.endsWith(".m4v") -> MediaType.Video
        normalized.contains("/voice/") ||
            normalized.contains("/audio/") ||
            normalized.endsWith(".m4a") ||
            normalized.endsWith(".mp3") ||
            normalized.endsWith(".aac") ||
            normalized.endsWith(".ogg") ||
            normalized.endsWith(".wav") -> MediaType.Audio
        else -> MediaType.Image
    }
}

/**
 * Finds pairs of `s1` in `cs` and returns each pair as a range from the opening delimiter's start
 * to the closing delimiter's start. So `last` is where the closer begins, not the final index.
 * Positions in `set` and delimiters preceded by a backslash are ignored. Example: "a*b*c" with "*"
 * and an empty set gives [1..3].
 */
fun findMatchIndices(cs: CharArray, s1: String, set: Set<Int>): ArrayList<IntRange> {
    val needleLen = s1.length
    val result = ArrayList<IntRange>()
    var i = 0
    // Scanning stops once fewer than `s1.length` characters remain, so an empty `cs` yields an
    // empty list.
    outer@ while (i + needleLen <= cs.size) {
        // An opening delimiter must be unescaped and must not overlap an already used position
        if (!set.contains(i) && (i <= 0 || cs[i - 1] != '\\') && matchesAt(s1, cs, i) &&
            (0 until needleLen).none { set.contains(it + i) }
        ) {
            // The closer search starts right after the opener, so an opener and closer never
            // overlap. Example: "**a**" pairs 0 with 3.
            var j = i + needleLen
            while (j + needleLen <= cs.size) {
                // A candidate closer is skipped if it is escaped, already used or does not match.
                // The same checks apply as for the opener.
                if (set.contains(j) || (j > 0 && cs[j - 1] == '\\') || !matchesAt(s1, cs, j) ||
                    (0 until needleLen).any { set.contains(it + j) }
                ) {
                    j++
                    continue
                }
                // Pairs the opener with the first valid closer, not the last. So "*a*b*" gives
                // [0..2] and leaves the third star unpaired.
                result.add(IntRange(i, j))
                // Scanning resumes after the closer, so matched pairs never nest or overlap within
                // one call.
                i = j + needleLen
                continue@outer
            }
        }
        // Reached when `i` is not a valid opener or no closer exists after it. An unpaired opener
        // is simply passed over.
        i++
    }
    return result
}

/**
 * Returns the Java class as `KClass.java` gives it, so `Int::class` yields the primitive `int`
 * class, not `Integer`.
 */
fun toJavaClass(kc: KClass<*>): Class<*> = kc.java

/**
 * Like `toJavaClass`, but primitive classes are replaced by their boxed counterparts. For example,
 * `Int::class` gives `java.lang.Integer`. Non-primitive classes are returned unchanged.
 */
fun toWrapperClass(kc: KClass<*>): Class<*> {
    val c = kc.java
    if (!c.isPrimitive) return c
    // Matches on the primitive's Java name. `void` maps to `java.lang.Void`, and any name not
    // listed falls back to the primitive itself.
    return when (c.name) {
        "double" -> Double::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "void" -> Void::class.java
        "boolean" -> Boolean::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "short" -> Short::class.javaObjectType
        else -> c
    }
}

/**
 * Returns whether `s1` appears in `cs` starting at `idx`, comparing character by character. A
 * match running past the array end is false rather than an index error. An empty `s1` matches at
 * any `idx` up to `cs.size`.
 */
fun matchesAt(s1: String, cs: CharArray, idx: Int): Boolean {
    if (idx + s1.length > cs.size) return false
    val len = s1.length
    for (i in 0 until len) {
        if (cs[idx + i] != s1[i]) return false
    }
    return true
}

/**
 * Memory-maps the whole content behind `uri` read-only and returns the buffer. It returns null if
 * no descriptor is returned or an `IOException` occurs.
 */
fun mapUriToBuffer(context: Context, uri: Uri): MappedByteBuffer? {
    val contentResolver: ContentResolver = context.contentResolver
    return try {
        // The descriptor and stream are closed by `use` after mapping. Per `FileChannel.map`, the
        // mapping stays valid after the channel is closed.
        contentResolver.openFileDescriptor(uri, "r", null)?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { inputStream ->
                val fileChannel: FileChannel = inputStream.channel
                // The mapping covers offset 0 to the channel's current size, so the buffer's
                // capacity equals the content length at mapping time.
                val byteBuffer = fileChannel.map(
                    FileChannel.MapMode.READ_ONLY,
                    0L,
                    fileChannel.size()
                )
                byteBuffer
            }
        }
    } catch (e: IOException) {
        null
    }
}

/**
 * Creates a new empty file in the app's cache directory with a name unique to this process and
 * thread. It returns null when there is no cache directory or no name could be created.
 */
fun createTempFontFile(context: Context): File? {
    val cacheDir = context.cacheDir ?: return null
    // Including the process and thread ids keeps concurrent callers from racing on the same names.
    // An example prefix is ".font1234-5678-".
    val prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-"
    // Tries suffixes 0 through 99 in order. `createNewFile` returns false when the name already
    // exists, so the first free name wins.
    for (i in 0 until 100) {
        val file = File(cacheDir, prefix + i)
        try {
            if (file.createNewFile()) {
                return file
            }
        } catch (e: IOException) {
            // try next
        }
    }
    return null
}

/**
 * Converts `*`, `**` and `***` pairs into italic, bold and bold-italic spans, dropping the
 * delimiter characters. A backslash before a star emits a literal star. Unpaired stars are kept as
 * text.
 */
fun parseMarkdown(s: String): AnnotatedString {
    if (s.isEmpty()) return AnnotatedString("")
    val cs = s.toCharArray()
    // Longer delimiters are matched first so their positions are excluded from shorter ones
    val tripleRanges = findMatchIndices(cs, "***", emptySet())
    // Collects every character index taken by a matched delimiter, so shorter delimiters cannot
    // reuse stars that belong to longer ones.
    val used = LinkedHashSet<Int>()
    for (range in tripleRanges) {
        // A triple range marks six indices: the three stars starting at `first` and the three
        // starting at `last`.
        used.addAll(listOf(range.first, range.first + 1, range.first + 2, range.last, range.last + 1, range.last + 2))
    }
    // Example: in "**a**" no triple exists, the double pass pairs 0 with 3, and indices 0, 1, 3
    // and 4 become used.
    val doubleRanges = findMatchIndices(cs, "**", used)
    for (range in doubleRanges) {
        used.addAll(listOf(range.first, range.first + 1, range.last, range.last + 1))
    }
    // Only stars not claimed by a triple or double pair can form single-star pairs here.
    val singleRanges = findMatchIndices(cs, "*", used)
    for (range in singleRanges) {
        used.addAll(listOf(range.first, range.last))
    }
    // Start and end positions go into sets so the scan below can check each index in constant
    // time.
    val tripleStarts = tripleRanges.map { it.first }.toSet()
    val tripleEnds = tripleRanges.map { it.last }.toSet()
    val doubleStarts = doubleRanges.map { it.first }.toSet()
    val doubleEnds = doubleRanges.map { it.last }.toSet()
    val singleStarts = singleRanges.map { it.first }.toSet()
    val singleEnds = singleRanges.map { it.last }.toSet()
    // Styles are pushed at openers and popped at closers, so each pop ends the most recently
    // opened span. Example: "**a** b" becomes "a b" with "a" in bold.
    val builder = AnnotatedString.Builder()
    var i = 0
    while (i < cs.size) {
        val c = cs[i]
        // The escape is handled before any delimiter check. The backslash is dropped and the star
        // it protects is emitted as plain text.
        if (c == '\\' && i + 1 < cs.size && cs[i + 1] == '*') {
            builder.append('*')
            i += 2
            continue
        }
        // Ends are tested before starts at each length, since a closer must pop the style its
        // opener pushed. Each match skips the whole delimiter.
        if (tripleEnds.contains(i) && matchesAt("***", cs, i)) {
            builder.pop()
            i += 3
            continue
        }
        // Triple delimiters are checked before double and single ones, so "***" is consumed as one
        // delimiter and not split into "**" plus "*".
        if (tripleStarts.contains(i) && matchesAt("***", cs, i)) {
            builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic))
            i += 3
            continue
        }
        if (doubleEnds.contains(i) && matchesAt("**", cs, i)) {
            builder.pop()
            i += 2
            continue
        }
        if (doubleStarts.contains(i) && matchesAt("**", cs, i)) {
            builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            i += 2
            continue
        }
        // A single star advances only one position through the shared `i++` below, unlike the
        // multi-star branches that `continue`.
        if (singleEnds.contains(i) && matchesAt("*", cs, i)) {
            builder.pop()
        } else if (singleStarts.contains(i) && matchesAt("*", cs, i)) {
            builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
        } else {
            // Any character that is not a matched delimiter or an escaped star is copied as is,
            // including unpaired stars.
            builder.append(cs[i])
        }
        i++
    }
    return builder.toAnnotatedString()
}
