/*
 * Holds the arguments for one of two composables and replays them when Compose restarts the group:
 * either the status screen's action row or a styled chat button. Each secondary constructor fixes
 * a kind tag and packs its arguments into shared untyped slots. invoke reads the tag, casts each
 * slot back to the callee's parameter type and calls the matching composable. The stored flags are
 * passed on with their lowest bit set, which Compose reads as a forced recomposition, so the
 * callee redraws even when its arguments are unchanged.
 */
package app.ui.content

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import app.gallery.NavActionHandler
import app.navigation.AuthNavigationAction
import app.state.ComposeUtils
import app.ui.chat2.ChatComposables
import app.ui.screens.AppColors
import kotlin.jvm.functions.Function2

/**
 * ActionPanelLambda - recomposition callback for status action panels and styled buttons
 */
class ActionPanelLambda private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val enabled: Boolean,
    private val onClick: (() -> Unit)?,
    private val fourth: Any?,
    private val flags: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Builds the styled-button kind (tag 1): colors, icon and label go into the first three slots
     * and the modifier into the fourth, in the same order invoke reads them back.
     */
    constructor(
        colors: AppColors?,
        icon: ImageVector?,
        label: String?,
        enabled: Boolean,
        onClick: (() -> Unit)?,
        modifier: Modifier?,
        flags: Int
    ) : this(1, colors, icon, label, enabled, onClick, modifier, flags)

    /**
     * Builds the status-actions kind (tag 0), and the slot order differs from the parameter order:
     * the feed handler goes into onClick, logout into first, and retry, back and help into second,
     * third and fourth.
     */
    constructor(
        onViewFeedClick: NavActionHandler?,
        onLogoutClick: AuthNavigationAction?,
        onRetryClick: (() -> Unit)?,
        onBackClick: (() -> Unit)?,
        onHelpClick: (() -> Unit)?,
        enabled: Boolean,
        flags: Int
    ) : this(0, onLogoutClick, onRetryClick, onBackClick, enabled, onViewFeedClick, onHelpClick, flags)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Any tag other than 0 takes the button branch, so only the exact value 0 reaches the
        // status actions.
        if (kind == 0) {
            // The feed and logout slots are cast to non-null types, so building this kind with
            // either one null fails here at recomposition, not at construction.
            StatusScreen.statusActions(
                onViewFeedClick = onClick as NavActionHandler,
                onLogoutClick = first as AuthNavigationAction,
                onRetryClick = second as (() -> Unit)?,
                onBackClick = third as (() -> Unit)?,
                onHelpClick = fourth as (() -> Unit)?,
                enabled = enabled,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
        } else {
            // Colors, icon, label and onClick must be non-null, and onClick fails on its !! if it
            // is missing; only the modifier may be null.
            ChatComposables.styledButton(
                colors = first as AppColors,
                icon = second as ImageVector,
                label = third as String,
                enabled = enabled,
                onClick = onClick!!,
                modifier = fourth as Modifier?,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
        }
    }
}
