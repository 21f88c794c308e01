/*
 * Bundles the arguments for one of three composable calls into one object, so a screen can be
 * stored now and drawn later by calling the object. Each public constructor fixes a kind code and
 * spreads its arguments over target, label and four untyped slots. invoke switches on kind and
 * casts each slot back to the type that constructor put there. A constructor's slot order and its
 * branch in invoke must change together, or the casts read the wrong values.
 */
package app.chat.ui3

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.chat.AuthViewModel
import app.chat.ChatRoomViewModel
import app.chat.ModerationViewModel
import app.linkpreview.linkPreviewBlockOrNull
import app.moderation.reportPanelOrNull
import app.wire.dto.MessageTargetType

/**
 * Holds the bound parameters of one of three screens; [kind] selects which
 * composable is rendered (chat room, link preview or report panel).
 */
@OptIn(ExperimentalMaterial3Api::class)
class ContentLambda private constructor(
    val kind: Int,
    val target: String,
    val label: String?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
) {

    /**
     * Kind 0: the channel id goes to target and the display name to label. The view model, back
     * callback, gallery callback and auth view model fill first to fourth in that order.
     */
    constructor(
        channelId: String,
        chatRoomViewModel: ChatRoomViewModel,
        onBackClick: () -> Unit,
        onOpenGallery: ((String) -> Unit)?,
        authViewModel: AuthViewModel?,
        displayName: String?,
    ) : this(0, channelId, displayName, chatRoomViewModel, onBackClick, onOpenGallery, authViewModel)

    /**
     * Kind 2: label and first get constants that invoke never reads. onDismiss goes to second, the
     * sheet state to third and the view model to fourth.
     */
    constructor(
        targetId: String,
        sheetState: SheetState,
        moderationViewModel: ModerationViewModel,
        onDismiss: () -> Unit,
    ) : this(2, targetId, "сообщение", MessageTargetType.message, onDismiss, sheetState, moderationViewModel)

    /**
     * Kind 1: the title becomes label, then description, imageUrl, domain and modifier fill first
     * to fourth.
     */
    constructor(
        url: String,
        title: String?,
        description: String?,
        imageUrl: String?,
        domain: String,
        modifier: Modifier,
    ) : this(1, url, title, description, imageUrl, domain, modifier)

    @Suppress("UNCHECKED_CAST")
    @Composable operator fun invoke() {
        // Every kind other than 0 or 1 reaches the report panel. Casts to function types are
        // unchecked after erasure, so a wrong slot order fails only when the callback is called.
        when (kind) {
            0 -> chatRoomScreenOrNull(
                target,
                first as ChatRoomViewModel,
                second as () -> Unit,
                third as ((String) -> Unit)?,
                fourth as AuthViewModel?,
                label,
            )
            1 -> linkPreviewBlockOrNull(
                target,
                label,
                first as String?,
                second as String?,
                third as String,
                fourth as Modifier,
            )
            else -> reportPanelOrNull(
                target,
                third as SheetState,
                fourth as ModerationViewModel,
                second as () -> Unit,
            )
        }
    }
}
