/*
 * Chat-screen Compose UI plus a few non-UI helpers. A Transition-driven AnimatedContent keeps the
 * outgoing and incoming states composed side by side until each exit finishes. Alongside it are a
 * tab bar, an edit banner, reaction chips and picker, role badges, a context-menu popup and an
 * upload progress surface, most of them reading colors from ChatTheme and font scale from
 * LocalAppSettings. The helpers cover waiting for a secondary-button press, checking and counting
 * traces, copying streams and mapping a sender to a stable color. Below API 29 the tracing helpers
 * share Method handles and the app trace tag cached in private top-level vars, and
 * isTracingEnabled is the only function that fills in the tag.
 */
package app.chat.compose

import android.os.Build
import android.os.Trace
import androidx.collection.mutableScatterMapOf
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.createDeferredAnimation
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.fastAll
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import attachments.AttachmentTab
import chat.ChatMessage
import chat.EditCancelIcon
import chat.LinkPreviewContent
import chat.MessageContextMenuContent
import chat.MessageReaction
import chat.ReactionUsersPopupContent
import chat.UploadProgressContent
import chat.borderOf
import chat.quickReactionEmojis
import icons.ForwardIcon
import icons.PhotoIcon
import icons.VideoIcon
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import roles.UserRole
import settings.LocalAppSettings
import app.ui.screens.AppColors
import theme.AppShapes
import theme.ChatColors
import theme.ChatTheme

/**
 * Wraps targetState in a Transition and hands it to the Transition extension below, so a caller
 * with only a plain value gets the same keyed enter and exit handling; label names that
 * Transition.
 */
@Composable
fun <S> AnimatedContent(
    targetState: S,
    modifier: Modifier = Modifier,
    transitionSpec: AnimatedContentTransitionScope<S>.() -> ContentTransform,
    contentAlignment: Alignment = Alignment.TopStart,
    label: String,
    contentKey: (targetState: S) -> Any? = { it },
    content: @Composable AnimatedVisibilityScope.(targetState: S) -> Unit
) {
    val transition = updateTransition(targetState = targetState, label = label)
    transition.AnimatedContent(modifier, transitionSpec, contentAlignment, contentKey, content)
}

/**
 * Keeps an ordered list of states that are still on screen and a map from each of those states to
 * a composable. The layout emits one child per listed state, each inside AnimatedVisibility, which
 * shows it only while it is the transition's target. Entries leave the list through their own
 * DisposableEffect once their content stops being composed.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
fun <S> Transition<S>.AnimatedContent(
    modifier: Modifier = Modifier,
    transitionSpec: AnimatedContentTransitionScope<S>.() -> ContentTransform,
    contentAlignment: Alignment = Alignment.TopStart,
    contentKey: (targetState: S) -> Any? = { it },
    content: @Composable AnimatedVisibilityScope.(targetState: S) -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    // Remembered per Transition instance, so rootScope, currentlyVisible and contentMap all start
    // over together when a different Transition is passed in.
    val rootScope = remember(this) { v.k_2(this, contentAlignment) }
    val currentlyVisible = remember(this) { mutableStateListOf(currentState) }
    val contentMap = remember(this) { mutableScatterMapOf<S, @Composable () -> Unit>() }

    // If the current state is missing from the list, for instance because the transition jumped
    // straight to a new state, the list is reset to that one state so it is never empty.
    if (!currentlyVisible.contains(currentState)) {
        currentlyVisible.clear()
        currentlyVisible.add(currentState)
    }
    // Once the transition has settled, only the current state stays visible.
    if (currentState == targetState) {
        if (currentlyVisible.size != 1 || currentlyVisible[0] != currentState) {
            currentlyVisible.clear()
            currentlyVisible.add(currentState)
        }
        if (contentMap.size != 1 || contentMap.containsKey(currentState)) {
            contentMap.clear()
        }
        rootScope.b = contentAlignment
    }
    // A new target replaces the visible entry with the same content key, or is appended.
    if (currentState != targetState && !currentlyVisible.contains(targetState)) {
        // Matching uses contentKey rather than equality. With the default key { it }, visible [A]
        // and target B give [A, B], so A can exit while B enters; if contentKey maps A and B to
        // one key, B takes over A's slot instead.
        val id = currentlyVisible.indexOfFirst { contentKey(it) == contentKey(targetState) }
        if (id == -1) {
            currentlyVisible.add(targetState)
        } else {
            currentlyVisible[id] = targetState
        }
    }
    // The map is rebuilt wholesale: whenever the target or the current state has no entry, every
    // lambda is regenerated from currentlyVisible.
    if (!contentMap.containsKey(targetState) || !contentMap.containsKey(currentState)) {
        contentMap.clear()
        currentlyVisible.fastForEach { stateForContent ->
            contentMap[stateForContent] = {
                val contentTransform = remember { transitionSpec(rootScope) }
                this@AnimatedContent.AnimatedVisibility(
                    visible = { it == stateForContent },
                    enter = contentTransform.targetContentEnter,
                    exit = contentTransform.initialContentExit
                ) {
                    // When AnimatedVisibility stops composing this content, its state is removed
                    // from currentlyVisible. Without this step, exited states would stay in the
                    // layout.
                    DisposableEffect(Unit) {
                        onDispose { currentlyVisible.remove(stateForContent) }
                    }
                    content(stateForContent)
                }
            }
        }
    }

    // Keyed on segment, so the spec runs again for each new initial and target pair, and the
    // sizeTransform is read from that result.
    val contentTransform = remember(rootScope, segment) { rootScope.transitionSpec() }
    val sizeTransform = rememberUpdatedState(contentTransform.sizeTransform)
    val shouldAnimateSize = remember(rootScope) { mutableStateOf(false) }
    // Size animation turns on while rootScope.a still has differing current and target states and
    // a sizeTransform is present. It turns off once those states agree; a null sizeTransform
    // mid-run leaves the previous flag in place.
    if (rootScope.a.currentState == rootScope.a.targetState) {
        shouldAnimateSize.value = false
    } else if (sizeTransform.value != null) {
        shouldAnimateSize.value = true
    }
    // With size animation on, content is clipped to bounds unless a sizeTransform exists whose
    // clip is false.
    val sizeModifier = if (shouldAnimateSize.value) {
        val sizeAnimation = rootScope.a.createDeferredAnimation(IntSize.VectorConverter)
        remember(sizeAnimation) {
            val sizeTransformValue = sizeTransform.value
            (if (sizeTransformValue == null || sizeTransformValue.clip) Modifier.clipToBounds() else Modifier)
                .then(v.j(rootScope, sizeAnimation, sizeTransform))
        }
    } else {
        Modifier
    }
    val measurePolicy = remember { v.f_2(rootScope) }
    Layout(modifier = modifier.then(sizeModifier), measurePolicy = measurePolicy) {
        // Children are emitted in list order inside key(contentKey(...)), so a state keeps its
        // composition when its position in the list changes. A state with no map entry composes
        // nothing.
        currentlyVisible.fastForEach { stateForContent ->
            key(contentKey(stateForContent)) {
                contentMap[stateForContent]?.invoke()
            }
        }
    }
}

/**
 * Three equal-weight tabs with fixed indices 0, 1 and 2. A tab is highlighted only when
 * selectedTab equals its index, so any other value highlights none, and a tap reports that index
 * to onTabSelected. UI tests can look tabs up by their testTag strings, so renaming a tag affects
 * those lookups.
 */
@Composable
fun AttachmentTabBar(colors: ChatColors, selectedTab: Int, onTabSelected: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .testTag("attachment_tab_bar")
    ) {
        AttachmentTab(
            colors,
            PhotoIcon,
            "\u0424\u043e\u0442\u043e",
            selectedTab == 0,
            { onTabSelected(0) },
            Modifier.weight(1f).testTag("attachment_tab_photo")
        )
        AttachmentTab(
            colors,
            VideoIcon,
            "\u0412\u0438\u0434\u0435\u043e",
            selectedTab == 1,
            { onTabSelected(1) },
            Modifier.weight(1f).testTag("attachment_tab_video")
        )
        AttachmentTab(
            colors,
            android.support.v4.media.session.b_2.F(),
            "\u0424\u0430\u0439\u043b",
            selectedTab == 2,
            { onTabSelected(2) },
            Modifier.weight(1f).testTag("attachment_tab_file")
        )
    }
}

/**
 * Shows a 3 by 32 dp accent bar, a fixed heading and messageText cut to one line with an ellipsis.
 * A 24 dp button at the end calls onCancel.
 */
@Composable
fun EditingMessageBanner(messageText: String, onCancel: () -> Unit) {
    val colors = ChatTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(AppColors.PaletteB)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f",
                color = AppColors.PaletteB,
                fontSize = 12.sp,
                fontWeight = U0.k_2.s
            )
            Text(
                text = messageText,
                color = colors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        IconButton(onClick = onCancel, modifier = Modifier.size(24.dp)) {
            EditCancelIcon(colors, 24)
        }
    }
}

/**
 * One tappable emoji per entry of quickReactionEmojis, in list order; a tap passes that emoji
 * string to onEmojiSelected. Each testTag embeds the emoji itself, so the tags are only distinct
 * while the list holds no repeats.
 */
@Composable
fun ReactionPicker(onEmojiSelected: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = ChatTheme.colors
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(colors.surface)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        for (emoji in quickReactionEmojis) {
            Text(
                text = emoji,
                modifier = Modifier
                    .testTag("reaction_picker_emoji_$emoji")
                    .clip(CircleShape)
                    .clickable(onClick = { onEmojiSelected(emoji) })
                    .padding(6.dp),
                fontSize = 22.sp
            )
        }
    }
}

@Composable
fun ForwardedHeader(from: String, isOwnMessage: Boolean) {
    // Font size scales with the user setting: fontScale 1.2 turns the 11 sp label into 13.2 sp.
    val fontScale = LocalAppSettings.current.value.fontScale
    val colors = ChatTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Own messages draw the icon and the text in a fixed color at 60% alpha; other messages
        // use the theme's primary color.
        Icon(
            imageVector = ForwardIcon,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = if (isOwnMessage) p0.t_2.c.copy(alpha = 0.6f) else colors.primary
        )
        Text(
            text = "\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e \u043e\u0442 " + from,
            color = if (isOwnMessage) p0.t_2.c.copy(alpha = 0.6f) else colors.primary,
            fontSize = (11 * fontScale).sp,
            fontWeight = U0.k_2.r
        )
    }
}

/**
 * A full-width card with 12 dp corners, a 1-wide border in the theme's border color and the
 * surface color as its container. Its inner content receives imageUrl, fontScale, domain, title
 * and description.
 */
@Composable
fun LinkPreviewCard(
    url: String,
    title: String?,
    description: String?,
    imageUrl: String?,
    domain: String,
    modifier: Modifier = Modifier
) {
    val fontScale = LocalAppSettings.current.value.fontScale
    val colors = ChatTheme.colors
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = borderOf(colors.border, 1)
    ) {
        LinkPreviewContent(imageUrl, fontScale, colors, domain, title, description)
    }
}

@Composable
fun MessageContextMenu(
    message: ChatMessage?,
    isOwnMessage: Boolean,
    onDismiss: () -> Unit,
    onReplyClick: () -> Unit,
    onForwardClick: () -> Unit,
    onEditClick: () -> Unit,
    onPinClick: () -> Unit,
    onUnpinClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onReactClick: (String) -> Unit,
    onSelectClick: (() -> Unit)? = null,
    onInfoClick: (() -> Unit)? = null
) {
    val colors = ChatTheme.colors
    val context = LocalContext.current
    // The popup is anchored top-end for the user's own messages and top-start otherwise. focusable
    // = true lets it take key input, including back.
    Popup(
        alignment = if (isOwnMessage) Alignment.TopEnd else Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // Arguments are passed by position in the order MessageContextMenuContent declares them,
        // which differs from this function's own parameter order. Several of them share the type
        // () -> Unit, so swapping two would still compile but wire the wrong action.
        MessageContextMenuContent(
            colors,
            onDismiss,
            onReactClick,
            onReplyClick,
            message,
            onForwardClick,
            onEditClick,
            onDeleteClick,
            isOwnMessage,
            onSelectClick,
            onInfoClick,
            context,
            onUnpinClick,
            onPinClick
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReactionChip(reaction: MessageReaction, onClick: () -> Unit) {
    val fontScale = LocalAppSettings.current.value.fontScale
    val colors = ChatTheme.colors
    // showUsers opens the popup listing who reacted, and isBouncing drives the scale spring.
    var showUsers by remember { mutableStateOf(false) }
    var isBouncing by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(
        targetValue = if (isBouncing) 1.25f else 1.0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "reactionBounce",
        finishedListener = { isBouncing = false }
    )
    val count = reaction.count
    // previousCount starts at the first count seen, so the chip does not bounce on first
    // composition. Going from 2 to 3 later runs the effect, sets isBouncing and stores 3.
    var previousCount by remember { mutableStateOf(count) }
    // Bounce the chip whenever the reaction count changes.
    LaunchedEffect(count) {
        if (count != previousCount) {
            isBouncing = true
            previousCount = count
        }
    }
    Box {
        Row(
            modifier = Modifier
                .testTag("reaction_chip_" + reaction.emoji)
                .graphicsLayer(scaleX = scale, scaleY = scale)
                .clip(RoundedCornerShape(10.dp))
                .background(if (reaction.reactedByMe) AppColors.AccentContainer else colors.surface)
                .combinedClickable(
                    onLongClick = { if (reaction.users.isNotEmpty()) showUsers = true },
                    onClick = onClick
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = reaction.emoji, fontSize = (16 * fontScale).sp)
            Text(
                text = count.toString(),
                color = if (reaction.reactedByMe) colors.primary else colors.textSecondary,
                fontSize = (14 * fontScale).sp,
                fontWeight = U0.k_2.t
            )
        }
        // users is checked again here, so a popup that is already open closes if the user list
        // becomes empty.
        if (showUsers && reaction.users.isNotEmpty()) {
            Popup(
                alignment = Alignment.BottomCenter,
                onDismissRequest = { showUsers = false },
                properties = PopupProperties(focusable = true)
            ) {
                ReactionUsersPopupContent(colors, reaction, fontScale)
            }
        }
    }
}

@Composable
fun RoleBadge(role: UserRole, modifier: Modifier = Modifier) {
    // The when is used as an expression, so it must cover every UserRole; a new role will not
    // compile until it gets a background, a content color and a label here. Only MODERATOR uses a
    // literal color instead of an AppColors entry.
    val (background, content, label) = when (role) {
        UserRole.DOCTOR -> Triple(AppColors.AccentContainer, AppColors.PaletteA, "\u0412\u0440\u0430\u0447")
        UserRole.ADMIN -> Triple(AppColors.AccentContainer, AppColors.PaletteA, "Admin")
        UserRole.USER -> Triple(AppColors.NeutralContainer, AppColors.NeutralContent, "User")
        UserRole.MODERATOR -> Triple(
            AppColors.ModeratorContainer,
            Color(0xFFC48A5F),
            "\u041c\u043e\u0434\u0435\u0440\u0430\u0442\u043e\u0440"
        )
        UserRole.VERIFIED -> Triple(
            AppColors.AccentContainer,
            AppColors.PaletteA,
            "\u0412\u0435\u0440\u0438\u0444\u0438\u0446\u0438\u0440\u043e\u0432\u0430\u043d"
        )
        UserRole.PENDING -> Triple(
            AppColors.PendingContainer,
            AppColors.PaletteB,
            "\u041e\u0436\u0438\u0434\u0430\u0435\u0442"
        )
        UserRole.BLOCKED -> Triple(
            AppColors.BlockedContainer,
            AppColors.BlockedContent,
            "\u0417\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d"
        )
    }
    Text(
        text = label,
        modifier = modifier
            .clip(AppShapes.Badge)
            .background(background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = content,
        fontSize = 11.sp,
        fontWeight = U0.k_2.r
    )
}

@Composable
fun UploadProgressBar(progress: Float, status: String?) {
    val colors = ChatTheme.colors
    // Clamped to 0..1 and then truncated: progress 0.456 gives 45, 1.7 gives 100, and -0.2 gives
    // 0.
    val percent = (progress.coerceIn(0.0f, 1.0f) * 100.0f).toInt()
    // The bar is indeterminate only when status is non-null, E6.l_2.P0 returns false for status
    // against the fixed string, and progress is 0 or below.
    val isIndeterminate = status != null &&
        !E6.l_2.P0(status, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430", true) &&
        progress <= 0.0f
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        shadowElevation = 4.dp
    ) {
        UploadProgressContent(isIndeterminate, colors, progress, status, percent)
    }
}

// Waits for an event with the secondary button pressed in which every change has just gone down.
internal suspend fun AwaitPointerEventScope.awaitFirstSecondaryDown(): PointerInputChange {
    // Events that fail the test are skipped without being consumed, and the loop keeps waiting
    // until a matching event arrives or the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        if (event.buttons.isSecondaryPressed &&
            event.changes.fastAll { !it.isConsumed && !it.previousPressed && it.pressed }
        ) {
            // When the event has several changes, only the first is returned.
            return event.changes[0]
        }
    }
}

/**
 * On API 29 and above the answer comes from ChatComposablesApi29. Below that, the hidden
 * Trace.isTagEnabled is called by reflection with TRACE_TAG_APP.
 */
internal fun isTracingEnabled(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return ChatComposablesApi29.isEnabled()
    }
    return try {
        // Lookups run lazily and are cached. If the field lookup succeeds but the method lookup
        // fails, isTagEnabledMethod stays null and the next call tries again.
        if (isTagEnabledMethod == null) {
            traceTagApp = Trace::class.java.getField("TRACE_TAG_APP").getLong(null)
            isTagEnabledMethod = Trace::class.java.getMethod(
                "isTagEnabled",
                Long::class.javaPrimitiveType
            )
        }
        isTagEnabledMethod?.invoke(null, traceTagApp) as Boolean
    } catch (exception: Exception) {
        // An exception thrown inside isTagEnabled is rethrown unwrapped when it is a
        // RuntimeException and wrapped otherwise. Lookup or access failures make the function
        // return false instead.
        if (exception is InvocationTargetException) {
            val cause = exception.cause
            if (cause is RuntimeException) {
                throw cause
            }
            throw RuntimeException(cause)
        }
        false
    }
}

/**
 * Reads until read returns -1 and returns the number of bytes written, for example 2500 bytes with
 * bufferSize 1024 gives reads of 1024, 1024 and 452 and returns 2500. Neither stream is flushed or
 * closed here, so the caller keeps ownership of both.
 */
@Throws(IOException::class)
internal fun InputStream.copyStream(outputStream: OutputStream, bufferSize: Int): Long {
    var totalBytes = 0L
    val buffer = ByteArray(bufferSize)
    var bytesRead = read(buffer)
    while (bytesRead >= 0) {
        outputStream.write(buffer, 0, bytesRead)
        totalBytes += bytesRead.toLong()
        bytesRead = read(buffer)
    }
    return totalBytes
}

/**
 * Computes a deterministic color for a sender based on their id. Uses an FNV-1a hash of the
 * UTF-8 bytes of the id to select one of the palette colors, so the same sender always gets
 * the same color.
 *
 * @param senderId The id of the sender to get a color for.
 * @return A color from the palette.
 */
internal fun colorForSender(senderId: String): Color {
    val palette =
            listOf(
                    AppColors.PaletteA,
                    AppColors.PaletteB,
                    AppColors.PaletteC,
                    AppColors.PaletteD
            )
    // Each byte is masked with 0xFF so bytes of 0x80 and above are not sign-extended. The product
    // is masked back to 32 bits; because acc stays below 2^32 and the prime below 2^25, it fits in
    // a Long before masking. For "a" the result is 0xE40C292C.
    val hash = senderId.toByteArray(Charsets.UTF_8).fold(0x811c9dc5L) { acc, byte ->
        (acc xor (byte.toLong() and 0xFFL)) * 0x01000193L and 0xFFFFFFFFL
    }
    // The hash is never negative after the mask, so the index is always 0 to 3; 0xE40C292C mod 4
    // is 0, so "a" gets PaletteA.
    val index = (hash % palette.size).toInt()
    return palette[index]
}

// Reflection handles for the hidden Trace methods used before API 29
private var isTagEnabledMethod: Method? = null
private var traceCounterMethod: Method? = null
/**
 * Filled in only by isTracingEnabled below API 29, so until that function has run, traceCounter
 * passes 0 as the tag.
 */
private var traceTagApp: Long = 0L

/**
 * On API 29 and above the call goes to ChatComposablesApi29. Below that, the hidden
 * Trace.traceCounter is called by reflection with traceTagApp, the name cut to 127 characters and
 * tag as the counter value.
 */
internal fun traceCounter(tag: Int, counterName: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ChatComposablesApi29.counter(tag, truncateTraceName(counterName))
        return
    }
    var method = traceCounterMethod
    val truncatedName = truncateTraceName(counterName)
    try {
        if (method == null) {
            traceCounterMethod = Trace::class.java.getMethod(
                "traceCounter",
                Long::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType
            )
            method = traceCounterMethod
        }
        // If the method lookup fails, the call is silently skipped. Only exceptions thrown inside
        // traceCounter itself propagate, unwrapped when they are a RuntimeException and wrapped
        // otherwise.
        method?.invoke(null, traceTagApp, truncatedName, tag)
    } catch (exception: Exception) {
        if (exception is InvocationTargetException) {
            val cause = exception.cause
            if (cause is RuntimeException) {
                throw cause
            }
            throw RuntimeException(cause)
        }
    }
}

/**
 * Keeps at most the first 127 UTF-16 characters, so a 200-character label becomes its first 127
 * and shorter labels pass through unchanged.
 */
private fun truncateTraceName(label: String): String {
    val maxLength = 127
    return if (label.length > maxLength) label.substring(0, maxLength) else label
}
