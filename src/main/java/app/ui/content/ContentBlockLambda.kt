/*
 * Renders the bodies of several unrelated screen sections through one three-argument function
 * object: a caption, a session load error with a retry button, an in-app notification, an admin
 * user card, an account-ready card, chat and feed search bars, a session-counter grid, a feed
 * action button, an HTML post body and a methodology paragraph. The caller supplies a scope
 * object, the composer and, for most branches, an integer of change flags, while the constructor
 * fixes which branch runs and which two objects it reads. Every branch that builds layout opens
 * nodes and groups on a UiComposerImpl and must close each one with a matching end call, in
 * reverse order, before returning. The HTML branch parses once per post id and body and keeps the
 * result in the composer's remembered slot, so later recompositions reuse the styled text.
 */
package app.ui.content

import app.chat.ChatRoomAction
import app.chat.ChatRoomActions
import app.chat.ChatRoomUiState
import app.chat.ChatViewModel
import app.chat.FeedUiState
import app.chat.FeedViewModel
import app.chat.ProfileViewModel
import app.chat.actions.ChatRoomAction2
import app.chat.compose.ChatComposables
import app.chat.ui3.ChannelItemKeyMapper
import app.feed.FeedActionLambda
import app.feed.FeedScreenKt
import app.feed.MethodologySections
import app.feed.events.FeedEventHandler
import app.lazylist.SlotPair
import app.navigation.AppNavigator
import app.notification.InAppNotification
import app.offlinecache.ui.ActionCallback
import app.offlinecache.ui.ActionLambda
import app.offlinecache.ui.ProfileActionLambda
import app.persistent.ComposableLambdaFactory
import app.state.ApplierBase
import app.state.ComposerChecks
import app.state.SlotDefaults
import app.state.UiComposer
import app.state.UiComposerImpl
import app.ui.animation.VisibilityScope
import app.ui.buttons.PrimaryButtons
import app.ui.chat.ScreenComponents
import app.ui.clip.ClipHelper
import app.ui.common.FieldRow
import app.ui.compose.KeyHashUpdater
import app.ui.fonts.AppFonts
import app.ui.graphics.BrushValue
import app.ui.graphics.ColorValue
import app.ui.html.HtmlText
import app.ui.layout.Arrangements
import app.ui.layout.BoxPolicies
import app.ui.layout.ColumnLayoutScope
import app.ui.layout.ListSpacing
import app.ui.layout.RowMeasurer
import app.ui.layout.RowPolicies
import app.ui.layout.RowWeights
import app.ui.layout.SpacerComponents
import app.ui.material.AppTypography
import app.ui.material.ButtonComposables
import app.ui.material.IconBox
import app.ui.material.TextComponents
import app.ui.material.ThemeLocal
import app.ui.modifier.Alignments
import app.ui.modifier.ColorTokens
import app.ui.modifier.ModifierMaterializer
import app.ui.node.NodeOps
import app.ui.richtext.AnnotatedText
import app.ui.richtext.AnnotatedTextBuilder
import app.ui.richtext.AnnotationRange
import app.ui.richtext.SpanStyleValue
import app.ui.screens.AppColors
import app.ui.screens.AppPalette
import app.ui.shapes.ShapeValue
import app.ui.sizing.ColorResolver
import ui.brush.TextAlignValue
import ui.brush.TextDecorationKind
import app.ui.units.FontWeightValue
import app.ui.units.TextDecorationValue
import app.ui.units.TextUnitHelper
import app.ui.widgets.AsyncImageAvatar
import app.ui.widgets.AvatarSize
import app.ui.widgets.UserStatus
import app.util.CollectionsUtil
import app.wire.dto.AdminUserDto
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import com.midedor.shared.domain.model.Post
import kotlin.text.Regex

/**
 * Composable content blocks of several screens; [branchIndex] selects the block,
 * [payload] and [extra] carry its inputs.
 */
class ContentBlockLambda : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Chosen once at construction and never changed; 0 to 9 pick the matching branch in invoke,
     * and any other value, negatives included, falls through to the methodology paragraph branch.
     */
    val branchIndex: Int
    /**
     * Its runtime type depends on the branch: an AppPalette for most branches, an AppNavigator for
     * the notification, a ChatViewModel or FeedViewModel for the search bars, and a
     * FeedEventHandler for the feed action; a mismatch surfaces as a ClassCastException inside
     * invoke.
     */
    val payload: Any?
    val extra: Any?

    constructor(palette: AppPalette, extra: Any?, branchIndex: Int) {
        // This constructor always stores an AppPalette as payload, so it can only build branches
        // that cast payload to AppPalette.
        this.branchIndex = branchIndex
        this.payload = palette
        this.extra = extra
    }

    /**
     * Generic form used when payload is not a palette; the argument order differs from the first
     * constructor, so callers must pass extra first and payload last.
     */
    constructor(extra: Any?, branchIndex: Int, payload: Any?) {
        this.branchIndex = branchIndex
        this.extra = extra
        this.payload = payload
    }

    /**
     * p1 is the branch's layout scope and is cast but never read; p2 must be a UiComposerImpl
     * wherever a branch casts it to one, and p3 is read only by branches that can skip. Branches
     * 0, 2, 5 and 7 ignore p3 and so never skip; they re-run their body on every call.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (branchIndex) {
            // Expects extra to be a DataValueResult whose label is drawn in the secondary text
            // colour at 13 sp with a 19 sp line height.
            0 -> { // animated caption
                val block = p1 as VisibilityScope
                val composer = p2 as UiComposer
                run {
                    val label = (extra as DataValueResult).label
                    val fontSize = ColorResolver.sp(13)
                    val secondaryColor = (payload as AppPalette).secondaryText
                    val lineHeight = ColorResolver.sp(19)
                    TextComponents.text(label, androidx.compose.foundation.layout.a_2.o(ColorTokens.base, 0f, 8f, 0f, 0f, 13), secondaryColor, fontSize, null, null, null, 0L, null, null, lineHeight, 0, false, 0, 0, null, null, composer, 3120, 6, 130032,)
                }
            }
            // Shows the load-failure message in the secondary colour with a text button below it;
            // extra must be the ProfileViewModel that the button's ProfileActionLambda acts on.
            1 -> { // session load error with retry button
                val scope = p1 as ColumnLayoutScope
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                // The body is skipped only when the change flags masked with 0x51 equal exactly 16
                // and the composer reports isSkipping(); for example 0x10 qualifies, while 0x11 or
                // 0x50 fall through and the whole column is emitted again.
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    val modifier = androidx.compose.foundation.layout.a_2.k(ColorTokens.base, 16f)
                    val rowMeasurePolicy = BoxPolicies.measurePolicy(Arrangements.top, Alignments.start, composer, 0)
                    // column node
                    val impl = composer as UiComposerImpl
                    val keyHash = impl.compoundKeyHash
                    val locals = impl.currentLocals()
                    val materialized = ModifierMaterializer.materialize(composer, modifier)
                    val factory = NodeOps.create
                    // The node can only be attached through an ApplierBase; any other applier is
                    // reported through ComposerChecks.invalidApplier and then aborts composition
                    // with a NullPointerException.
                    if (impl.applier !is ApplierBase) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    // A node is created only while the composer is inserting; on recomposition the
                    // existing node is reused, and the setters after this line refresh its
                    // properties in either case.
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(factory)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, rowMeasurePolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, locals, NodeOps.setLocals)
                    // The compound key hash is written on first insertion, or when the remembered
                    // value differs from the current hash, so an unchanged node skips that update.
                    if (impl.inserting || impl.rememberedValue() != keyHash) {
                        KeyHashUpdater.apply(keyHash, impl, keyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, materialized, NodeOps.setModifier)
                    // Reading the typography through consume ties this text to the ThemeLocal
                    // value, so a theme change recomposes it.
                    val style = (impl.consume(ThemeLocal.current) as AppTypography).bodyText
                    val palette = payload as AppPalette
                    val textColor = palette.secondaryText
                    TextComponents.text("Не удалось загрузить сессии", null, textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, style, composer, 6, 0, 65530,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 8f))
                    val onRefresh = extra as ProfileViewModel
                    // The button's label content is wrapped through ComposableLambdaFactory with
                    // the same palette, so its colour follows the payload rather than the theme.
                    ButtonComposables.textButton(ProfileActionLambda(onRefresh, 5), null, false, null, null, null, null, null, null, ComposableLambdaFactory.create(423895561, PaletteContentLambda(palette, 6), composer), composer, 805306368, 510,)
                    // Closes the column node opened above; ending it earlier would attach the
                    // spacer and button outside the column.
                    impl.end(true)
                }
            }
            // Draws a notification card only when extra, a FailureResult, holds a non-null
            // InAppNotification in its value; with null nothing is emitted and no group is opened.
            2 -> { // in-app notification
                val block = p1 as VisibilityScope
                val composer = p2 as UiComposer
                val item = extra as FailureResult
                run {
                    // The cast permits null, but any non-null value of another type throws a
                    // ClassCastException here.
                    val value = item.value as InAppNotification?
                    if (value != null) {
                        val dispatcher = payload as AppNavigator
                        val dispatch = ActionLambda(dispatcher, value, item, 3)
                        val impl = composer as UiComposerImpl
                        // The replace group gives the remembered dismiss callback a stable slot;
                        // it is opened only inside the non-null branch, so the notification's
                        // appearance and disappearance change the group structure.
                        impl.startReplaceGroup(-1750619714)
                        var navigate = impl.rememberedValue()
                        // The dismiss callback is built once, on the first composition that finds
                        // the slot empty, and the same instance is handed to the card on every
                        // later recomposition.
                        if (navigate === SlotDefaults.empty) {
                            navigate = ComposeDestination(item, 17)
                            impl.updateRememberedValue(navigate)
                        }
                        @Suppress("UNCHECKED_CAST")
                        val onDismiss = navigate as Function0<Unit>
                        // Must close the replace group before the card is emitted, so the card
                        // sits beside the remembered slot rather than inside that group.
                        impl.end(false)
                        CollectionsUtil.notificationCard(value, dispatch, onDismiss, impl, 384,)
                    }
                }
            }
            // Shows one AdminUserDto from extra as a centred column: avatar, name, a row of
            // badges, then labelled info rows.
            3 -> { // admin user details
                val scope = p1 as ColumnLayoutScope
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    // Full width with 24 dp of padding; the inner call fills the width at fraction
                    // 1f.
                    val modifier = androidx.compose.foundation.layout.a_2.k(androidx.compose.foundation.layout.d_2.c(ColorTokens.base, 1f), 24f)
                    val columnPolicy = BoxPolicies.measurePolicy(Arrangements.top, Alignments.centerHorizontally, composer, 48)
                    // column node
                    val impl = composer as UiComposerImpl
                    val keyHash = impl.compoundKeyHash
                    val locals = impl.currentLocals()
                    val materialized = ModifierMaterializer.materialize(composer, modifier)
                    val factory = NodeOps.create
                    // The applier check is computed once and reused for the nested badge row,
                    // since both nodes attach through the same composer.
                    val validApplier = impl.applier is ApplierBase
                    if (!validApplier) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(factory)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, columnPolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, locals, NodeOps.setLocals)
                    if (impl.inserting || impl.rememberedValue() != keyHash) {
                        KeyHashUpdater.apply(keyHash, impl, keyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, materialized, NodeOps.setModifier)
                    val user = extra as AdminUserDto
                    val role = user.role
                    // Only the exact lowercase string "admin" counts; "Admin" or null gives false
                    // and the avatar is drawn as a non-admin.
                    val isAdmin = role == "admin"
                    AsyncImageAvatar.avatar(user.name, null, user.avatarUrl, AvatarSize.LARGE, isAdmin, false, null, composer, 3072, 98,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 12f))
                    val primaryColor = (payload as AppPalette).primaryText
                    TextComponents.text(user.name, null, primaryColor, ColorResolver.sp(22), null, null, AppFonts.display, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1575936, 0, 130994,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 6f))
                    // The badge row spaces its badges 6 dp apart and centres them vertically; it
                    // is a child of the column and is closed at the first of the two end(true)
                    // calls.
                    val rowMeasurePolicy = RowPolicies.measurePolicy(ListSpacing(6f), Alignments.centerVertically, composer, 6)
                    // badge row node
                    val rowKeyHash = impl.compoundKeyHash
                    val rowLocals = impl.currentLocals()
                    val rowModifier = ModifierMaterializer.materialize(composer, ColorTokens.base)
                    if (!validApplier) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(factory)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, rowMeasurePolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, rowLocals, NodeOps.setLocals)
                    if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
                        KeyHashUpdater.apply(rowKeyHash, impl, rowKeyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, rowModifier, NodeOps.setModifier)
                    // Any role other than "admin" or "moderator", including null, shows the USER
                    // badge.
                    val variant = if (role == "admin") UserStatus.ADMIN else if (role == "moderator") UserStatus.MODERATOR else UserStatus.USER
                    ChatComposables.RoleBadge(variant, null, composer, 0)
                    val bannedAt = user.bannedAt
                    // A non-null ban time takes priority over verification: a banned user shows
                    // BANNED and no verification badge is drawn.
                    if (bannedAt != null) {
                        impl.startReplaceGroup(-1058625332)
                        ChatComposables.RoleBadge(UserStatus.BANNED, null, composer, 6)
                        impl.end(false)
                    } else {
                        impl.startReplaceGroup(-1058529201)
                        val verification = user.verificationStatus
                        // "verified" gives VERIFIED, "rejected" reuses the BANNED badge, and
                        // anything else gives PENDING; for example role "moderator" with no ban
                        // and status "pending" yields MODERATOR followed by PENDING.
                        ChatComposables.RoleBadge(if (verification == "verified") UserStatus.VERIFIED else if (verification == "rejected") UserStatus.BANNED else UserStatus.PENDING, null, composer, 0)
                        impl.end(false)
                    }
                    // Closes the badge row only; the following spacer and info rows belong to the
                    // outer column.
                    impl.end(true)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 12f))
                    // Missing optional fields show "---" instead of an empty value; the id is
                    // passed as it is.
                    FieldRow.infoRow("Email", user.email ?: "---", composer, 6)
                    FieldRow.infoRow("Телефон", user.phone ?: "---", composer, 6)
                    FieldRow.infoRow("ID", user.id, composer, 6)
                    FieldRow.infoRow("Регистрация", user.registeredAt ?: "---", composer, 6)
                    // The ban-reason row is wrapped in its own replace group so the surrounding
                    // slots keep the same structure whether or not the user is banned.
                    impl.startReplaceGroup(-860284760)
                    if (bannedAt != null) FieldRow.infoRow("Причина бана", user.banReason ?: "---", composer, 6)
                    impl.end(false)
                    // Closes the outer column opened at the top of this branch.
                    impl.end(true)
                }
            }
            // Confirms that an administrator set up the account and offers a sign-in button; extra
            // must be the Function0 run when that button is pressed.
            4 -> { // account ready card
                val scope = p1 as ColumnLayoutScope
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    val padding = androidx.compose.foundation.layout.a_2.k(ColorTokens.base, 24f)
                    val rowMeasurePolicy = BoxPolicies.measurePolicy(Arrangements.top, Alignments.centerHorizontally, composer, 48)
                    // column node
                    val impl = composer as UiComposerImpl
                    val keyHash = impl.compoundKeyHash
                    val locals = impl.currentLocals()
                    val materialized = ModifierMaterializer.materialize(composer, padding)
                    val factory = NodeOps.create
                    val validApplier = impl.applier is ApplierBase
                    if (!validApplier) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(factory)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, rowMeasurePolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, locals, NodeOps.setLocals)
                    if (impl.inserting || impl.rememberedValue() != keyHash) {
                        KeyHashUpdater.apply(keyHash, impl, keyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, materialized, NodeOps.setModifier)
                    // The 64 dp square is clipped to ShapeValue.round before the background is
                    // applied, so the gradient follows the clipped shape.
                    val clipped = ClipHelper.clip(androidx.compose.foundation.layout.d_2.k(ColorTokens.base, 64f), ShapeValue.round)
                    val primary = AppColors.primary
                    // The gradient runs between the primary and secondary app colours, each at 15%
                    // alpha, behind an icon tinted with the full primary colour.
                    val brushes = listOf(ColorValue(ColorValue.copyWithAlpha(primary, 0.15f)), ColorValue(ColorValue.copyWithAlpha(AppColors.secondary, 0.15f)))
                    val background = androidx.compose.foundation.a_2.a(clipped, BrushValue(brushes, 0L, 9187343241974906880L, 0), null, 6)
                    val colMeasurePolicy = RowMeasurer.measurePolicy(Alignments.center, false)
                    // icon box node
                    val boxKeyHash = impl.compoundKeyHash
                    val boxLocals = impl.currentLocals()
                    val boxModifier = ModifierMaterializer.materialize(composer, background)
                    // The applier check from the outer column is reused for the nested icon box.
                    if (!validApplier) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(factory)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, colMeasurePolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, boxLocals, NodeOps.setLocals)
                    if (impl.inserting || impl.rememberedValue() != boxKeyHash) {
                        KeyHashUpdater.apply(boxKeyHash, impl, boxKeyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, boxModifier, NodeOps.setModifier)
                    IconBox.icon(FieldRow.readyIcon(), null, androidx.compose.foundation.layout.d_2.k(ColorTokens.base, 32f), primary, composer, 432, 0,)
                    // Closes the icon box so the heading and text below are siblings of the box
                    // inside the column.
                    impl.end(true)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 16f))
                    val palette = payload as AppPalette
                    val textColor = palette.primaryText
                    val titleStyle = (impl.consume(ThemeLocal.current) as AppTypography).titleText
                    // The heading and the body text below both use TextAlignValue(3) for their
                    // alignment.
                    TextComponents.text("Аккаунт готов!", null, textColor, 0L, null, null, null, 0L, null, TextAlignValue(3), 0L, 0, false, 0, 0, null, titleStyle, composer, 6, 0, 65018,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 6f))
                    val bodyStyle = (impl.consume(ThemeLocal.current) as AppTypography).bodyText
                    val secondaryColor = palette.secondaryText
                    TextComponents.text("Администратор настроил ваш аккаунт. Войдите с данными, которые вам сообщили.", null, secondaryColor, 0L, null, null, null, 0L, null, TextAlignValue(3), 0L, 0, false, 0, 0, null, bodyStyle, composer, 6, 0, 65018,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 24f))
                    val fillMaxWidth = androidx.compose.foundation.layout.d_2.c(ColorTokens.base, 1f)
                    // The cast is unchecked, so a non-function in extra throws only here, and a
                    // function with another signature only fails when the button invokes it.
                    @Suppress("UNCHECKED_CAST")
                    val callback = extra as Function0<Unit>
                    PrimaryButtons.primaryButton("Войти", callback, fillMaxWidth, null, false, false, composer, 390, 56,)
                    // Closes the outer column; it must stay last, after the button.
                    impl.end(true)
                }
            }
            // Shows the chat search bar for the ChatViewModel in payload, reading query, matches,
            // the current index and the searching flag from the ChatRoomUiState in extra.
            5 -> { // chat search bar
                val block = p1 as VisibilityScope
                val composer = p2 as UiComposer
                val state = extra as ChatRoomUiState
                run {
                    // Each composition builds new action objects for the view model, differing
                    // only in their integer argument; the search bar receives them together with
                    // the state values.
                    val query = state.searchQuery
                    val viewModel = payload as ChatViewModel
                    val actions = ChatRoomActions(viewModel, 13)
                    val onQueryChange = ChatRoomAction(viewModel, 10)
                    val rooms = state.searchMatches
                    // Only the number of matches is passed; the bar gets the count, not the
                    // matches themselves.
                    ScreenComponents.showSearchBar(query, actions, onQueryChange, rooms.size, state.currentMatchIndex, state.isSearching, ChatRoomAction(viewModel, 11), ChatRoomAction(viewModel, 12), composer, 0,)
                }
            }
            // Lays out the session counters from extra in a heading plus rows of two label and
            // value cells each.
            6 -> { // session counters grid
                val scope = p1 as ColumnLayoutScope
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    val modifierTop = androidx.compose.foundation.layout.a_2.l(ColorTokens.base, 10f, 6f)
                    val rowMeasurePolicy = BoxPolicies.measurePolicy(Arrangements.top, Alignments.start, composer, 0)
                    // column node
                    val impl = composer as UiComposerImpl
                    val keyHash = impl.compoundKeyHash
                    val locals = impl.currentLocals()
                    val materialized = ModifierMaterializer.materialize(composer, modifierTop)
                    val validApplier = impl.applier is ApplierBase
                    if (!validApplier) {
                        ComposerChecks.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(NodeOps.create)
                    } else {
                        impl.useNode()
                    }
                    ComposerChecks.set(composer, rowMeasurePolicy, NodeOps.setMeasurePolicy)
                    ComposerChecks.set(composer, locals, NodeOps.setLocals)
                    if (impl.inserting || impl.rememberedValue() != keyHash) {
                        KeyHashUpdater.apply(keyHash, impl, keyHash, NodeOps.setKeyHash)
                    }
                    ComposerChecks.set(composer, materialized, NodeOps.setModifier)
                    val family = TextUnitHelper.family
                    val palette = payload as AppPalette
                    val mutedTextColor = palette.secondaryText
                    TextComponents.text("Счётчики сессии", androidx.compose.foundation.layout.a_2.o(ColorTokens.base, 0f, 0f, 0f, 4f, 7), mutedTextColor, ColorResolver.sp(10), null, FontWeightValue.bold, family, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199734, 0, 130960,)
                    // Every element must be a Pair of two Strings; any other element throws a
                    // ClassCastException at the casts inside the cell loop.
                    val allMetrics = extra as List<*>
                    // Metrics are split into rows of two, so five metrics give rows of 2, 2 and 1;
                    // an empty list yields no rows and shows only the heading.
                    val rows = allMetrics.chunked(2)
                    // The outer replace group wraps the whole row loop so the number of rows can
                    // change between compositions without shifting the nodes that follow.
                    impl.startReplaceGroup(-212166867)
                    for (row in rows) {
                        val rowModifier = androidx.compose.foundation.layout.d_2.c(ColorTokens.base, 1f)
                        val centerVertically = Alignments.centerVertically
                        val rowPolicy = RowPolicies.measurePolicy(ListSpacing(8f), centerVertically, composer, 6)
                        // row node
                        val rowKeyHash = impl.compoundKeyHash
                        val rowLocals = impl.currentLocals()
                        val rowMaterialized = ModifierMaterializer.materialize(composer, rowModifier)
                        if (!validApplier) {
                            ComposerChecks.invalidApplier()
                            throw NullPointerException()
                        }
                        impl.startReusableNode()
                        if (impl.inserting) {
                            impl.createNode(NodeOps.create)
                        } else {
                            impl.useNode()
                        }
                        ComposerChecks.set(composer, rowPolicy, NodeOps.setMeasurePolicy)
                        ComposerChecks.set(composer, rowLocals, NodeOps.setLocals)
                        if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
                            KeyHashUpdater.apply(rowKeyHash, impl, rowKeyHash, NodeOps.setKeyHash)
                        }
                        ComposerChecks.set(composer, rowMaterialized, NodeOps.setModifier)
                        // Cells of one row sit inside their own replace group, closed with
                        // end(false) after the cell loop and before the filler group.
                        impl.startReplaceGroup(1501466484)
                        for (metric in row) {
                            // Each cell shows the label in the muted colour and the value in the
                            // primary colour, with the space between them pushed apart by
                            // spaceBetween.
                            val pair = metric as Pair<*, *>
                            val label = pair.first as String
                            val value = pair.second as String
                            val cellModifier = RowWeights.fill()
                            val cellMeasurePolicy = RowPolicies.measurePolicy(Arrangements.spaceBetween, centerVertically, composer, 6)
                            // cell node
                            val cellKeyHash = impl.compoundKeyHash
                            val cellLocals = impl.currentLocals()
                            val cellMaterialized = ModifierMaterializer.materialize(composer, cellModifier)
                            if (!validApplier) {
                                ComposerChecks.invalidApplier()
                                throw NullPointerException()
                            }
                            impl.startReusableNode()
                            if (impl.inserting) {
                                impl.createNode(NodeOps.create)
                            } else {
                                impl.useNode()
                            }
                            ComposerChecks.set(composer, cellMeasurePolicy, NodeOps.setMeasurePolicy)
                            ComposerChecks.set(composer, cellLocals, NodeOps.setLocals)
                            if (impl.inserting || impl.rememberedValue() != cellKeyHash) {
                                KeyHashUpdater.apply(cellKeyHash, impl, cellKeyHash, NodeOps.setKeyHash)
                            }
                            ComposerChecks.set(composer, cellMaterialized, NodeOps.setModifier)
                            TextComponents.text(label, null, mutedTextColor, ColorResolver.sp(10), null, null, family, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 130994,)
                            val valueColor = palette.primaryText
                            TextComponents.text(value, null, valueColor, ColorResolver.sp(10), null, FontWeightValue.valueWeight, family, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 130962,)
                            // Closes this cell's node before the next metric of the row starts.
                            impl.end(true)
                        }
                        impl.end(false)
                        impl.startReplaceGroup(1501498144)
                        // In a row with a single metric, a spacer with the same RowWeights.fill()
                        // modifier as each cell takes the place of the missing second cell.
                        if (row.size < 2) {
                            SpacerComponents.spacer(composer, RowWeights.fill())
                        }
                        impl.end(false)
                        impl.end(true)
                    }
                    // Closes the outer replace group of the row loop, then the column node that
                    // holds the heading and all rows.
                    impl.end(false)
                    impl.end(true)
                }
            }
            // Shows the feed search bar for the FeedViewModel in payload, with query and results
            // from the FeedUiState in extra.
            7 -> { // feed search bar
                val scope = p1 as VisibilityScope
                val composer = p2 as UiComposer
                run {
                    val state = extra as FeedUiState
                    val query = state.searchQuery
                    val viewModel = payload as FeedViewModel
                    val onRefresh = ChatRoomAction2(27, viewModel)
                    val loadMore = FeedActionLambda(viewModel, 3)
                    // A result count is passed only for a non-blank query; for "" or "  " the bar
                    // receives null even when searchResults is not empty.
                    FeedScreenKt.searchBar(query, onRefresh, loadMore, if (!query.isBlank()) state.searchResults.size else null, composer, 0,)
                }
            }
            // Draws the feed action button; its callback carries the event handler from payload
            // together with the feed state from extra.
            8 -> { // feed action item
                val scope = p1 as SlotPair
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    // The payload must be a FeedEventHandler; the cast through Function1 adds no
                    // conversion, so another type fails with a ClassCastException.
                    val handler = (payload as Function1<*, *>) as FeedEventHandler
                    val state = extra as FeedUiState
                    FeedScreenKt.actionButton(ActionCallback(handler, 21, state), composer, 0)
                }
            }
            // Renders a Post body given as HTML as styled rich text in the article style with a 24
            // sp line height, followed by a 16 dp spacer.
            9 -> { // post body rendered from HTML
                val scope = p1 as SlotPair
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    val post = extra as Post
                    val idKey = post.id
                    val bodyKey = post.body
                    val composerReceiver = composer as UiComposerImpl
                    // This replace group holds the remembered parsed text and is closed before the
                    // text is drawn.
                    composerReceiver.startReplaceGroup(-213464566)
                    // Both changed calls run, because or is not short-circuiting, so the composer
                    // records the current id and body each time.
                    val invalidKeys = composerReceiver.changed(idKey) or composerReceiver.changed(bodyKey)
                    var slot = composerReceiver.rememberedValue()
                    // Parsing runs only when id or body changed or the slot is still empty;
                    // otherwise the AnnotatedText built earlier is reused.
                    if (invalidKeys || slot === SlotDefaults.empty) {
                        val htmlBody = post.body
                        val linkColor = AppColors.secondary
                        // A blank body, including one of only whitespace, produces an empty
                        // AnnotatedText without any parsing.
                        val parsed = if (htmlBody.isBlank()) AnnotatedText("", null, 6) else run {
                            // list tags are flattened to bullet lines before parsing
                            val htmlWithListTags = Regex("<ol[^>]*>").replace(htmlBody, "")
                            val withoutClosingOl = Regex("</ol>").replace(htmlWithListTags, "")
                            val withoutOpenUlTags = Regex("<ul[^>]*>").replace(withoutClosingOl, "")
                            val withoutClosingUlTags = Regex("</ul>").replace(withoutOpenUlTags, "")
                            // Each list item opening tag becomes a line break followed by a bullet
                            // and an en space, so items of both ordered and unordered lists appear
                            // as bullet lines.
                            val clean = Regex("<li[^>]*>").replace(withoutClosingUlTags, "<br>\u2022\u2002")
                            val richText = Regex("</li>").replace(clean, "")
                            val likeHtmlSpanned = HtmlText.fromHtml(richText, 63)
                            // The trimmed string is the base for the offset table below, so span
                            // positions are measured against it.
                            val plainText = likeHtmlSpanned.toString().trim()
                            // Lines of the plain text are joined with a blank line between them
                            // after ChannelItemKeyMapper(22) transforms each one; the result is
                            // the text the styles are applied to.
                            val lineStartOffsets = plainText.lines().joinToString("\n\n", transform = ChannelItemKeyMapper(22))
                            // maps offsets of the plain text to the text where every line break is doubled
                            val offsetMapping = IntArray(plainText.length + 1).apply {
                                // previousEnd is the position in the output text and clean2 the
                                // position in the plain text; each newline advances the output by
                                // two. For "ab\ncd" the table is [0, 1, 2, 4, 5, 6]; the extra
                                // final entry maps an end offset equal to the length.
                                var previousEnd = 0
                                var clean2 = 0
                                while (true) {
                                    this[clean2] = previousEnd
                                    if (clean2 >= plainText.length) break
                                    previousEnd += if (plainText[clean2] == '\n') 2 else 1
                                    clean2++
                                }
                            }
                            AnnotatedTextBuilder().apply {
                                append(lineStartOffsets)
                                // Every span of any type is inspected; types not handled below are
                                // skipped by the else arm.
                                for (likeHtmlSpannedLine in likeHtmlSpanned.getSpans(0, likeHtmlSpanned.length, Any::class.java)) {
                                    val type = likeHtmlSpannedLine
                                    val start = likeHtmlSpanned.getSpanStart(type)
                                    val end = likeHtmlSpanned.getSpanEnd(type)
                                    // Spans that are empty, reversed, or report a negative
                                    // position, as getSpanStart does for a span not attached, are
                                    // ignored.
                                    if (start >= 0 && end >= 0 && start < end) {
                                        // Offsets beyond the table fall back to their raw value
                                        // instead of throwing.
                                        val expected = if (start >= 0 && start < offsetMapping.size) offsetMapping[start] else null
                                        val i5 = expected ?: start
                                        val mapped = if (end >= 0 && end < offsetMapping.size) offsetMapping[end] else null
                                        val i6 = mapped ?: end
                                        // A style is added only when the mapped range is non-empty
                                        // and ends inside the built text, so a span that would run
                                        // past it is dropped.
                                        if (i5 < i6 && i6 <= lineStartOffsets.length) when (type) {
                                            is StyleSpan -> when (type.style) {
                                                // The StyleSpan style values follow
                                                // android.graphics.Typeface: 1 gives the bold
                                                // weight, 2 gives TextDecorationValue(1), 3 gives
                                                // both, and every other value adds no style.
                                                1 -> SpanStyleValue(0L, 0L, FontWeightValue.bold, null, null, null, null, 0L, null, null, null, 0L, null, null, 65531,)
                                                2 -> SpanStyleValue(0L, 0L, null, TextDecorationValue(1), null, null, null, 0L, null, null, null, 0L, null, null, 65527,)
                                                3 -> SpanStyleValue(0L, 0L, FontWeightValue.bold, TextDecorationValue(1), null, null, null, 0L, null, null, null, 0L, null, null, 65523,)
                                                else -> null
                                            }?.let { addStyle(it, i5, i6) }
                                            is UnderlineSpan -> addStyle(SpanStyleValue(0L, 0L, null, null, null, null, null, 0L, null, null, null, 0L, TextDecorationKind.underline, null, 61439,), i5, i6,)
                                            is URLSpan -> {
                                                // Links get the secondary app colour and an
                                                // underline; the range also receives a "URL"
                                                // annotation holding the span's url, which a click
                                                // handler can look up by offset.
                                                addStyle(SpanStyleValue(linkColor, 0L, null, null, null, null, null, 0L, null, null, null, 0L, TextDecorationKind.underline, null, 61438,), i5, i6,)
                                                // The annotation uses the same mapped range as the
                                                // style, so the clickable area and the coloured text
                                                // cover the same characters.
                                                annotations.add(AnnotationRange(type.url, i5, i6, "URL"))
                                            }
                                            is RelativeSizeSpan -> {
                                                // Only enlargements are styled, at sizeChange times
                                                // 16 with the heading weight; 1.5 gives 24 and 2.0
                                                // gives 32, while a value of 1.0 or less is left at
                                                // the normal size.
                                                if (type.sizeChange > 1.0f) addStyle(SpanStyleValue(0L, ColorResolver.textUnit(4294967296L, type.sizeChange * 16), FontWeightValue.headingWeight, null, null, null, null, 0L, null, null, null, 0L, null, null, 65529,), i5, i6,)
                                            }
                                            else -> {}
                                        }
                                    }
                                }
                            }.build()
                        }
                        // The parsed text is stored in the remembered slot so the next composition
                        // with the same id and body skips all regex and span work.
                        slot = parsed
                        composerReceiver.updateRememberedValue(slot)
                    }
                    val richText = slot as AnnotatedText
                    // Closes the group holding the remembered slot before the theme is read and
                    // the text is emitted.
                    composerReceiver.end(false)
                    val articleStyle = (composerReceiver.consume(ThemeLocal.current) as AppTypography).articleText
                    val primaryColor = (payload as AppPalette).primaryText
                    // The text colour comes from the palette in payload, while the rest of the
                    // look comes from the theme's article style.
                    TextComponents.richText(richText, null, primaryColor, 0L, null, null, null, 0L, null, null, ColorResolver.sp(24), 0, false, 0, 0, null, null, articleStyle, composerReceiver, 0, 6, 130042,)
                    SpacerComponents.spacer(composerReceiver, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 16f))
                }
            }
            else -> { // methodology paragraph with a highlighted phrase
                // Shows the MethodologySections text from extra, with the first occurrence of one
                // fixed phrase drawn bold in the palette's accent colour.
                val scope = p1 as SlotPair
                val composer = p2 as UiComposer
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipper = composer as UiComposerImpl
                    if (skipper.isSkipping()) {
                        skipper.skipToGroupEnd()
                        return
                    }
                }
                run {
                    val palette = payload as AppPalette
                    val annotated = AnnotatedTextBuilder().apply {
                        val text = (extra as MethodologySections).text
                        // Only the first occurrence is found by indexOf; later occurrences stay
                        // plain, and when the phrase is absent the whole text is appended
                        // unstyled.
                        val index = text.indexOf("более 30 лет практики")
                        if (index < 0) append(text) else {
                            val substring = text.substring(0, index)
                            append(substring)
                            val goldColor = palette.accent
                            // The accent comes from the palette, not the app colours, so it
                            // follows whatever palette the caller passed.
                            val boldAccent = pushStyle(SpanStyleValue(goldColor, 0L, FontWeightValue.bold, null, null, null, null, 0L, null, null, null, 0L, null, null, 65530,))
                            // pop runs in finally so the style stack stays balanced even if append
                            // throws, and the style covers exactly the phrase.
                            try { append("более 30 лет практики") } finally { pop(boldAccent) }
                            // 21 is the length of the highlighted phrase, so the text resumes
                            // right after it; for "X " followed by the phrase and " Y", index is 2
                            // and the tail is taken from 23.
                            val substring2 = text.substring(index + 21)
                            append(substring2)
                        }
                    }.build()
                    val primaryColor = palette.primaryText
                    val fontSize16 = ColorResolver.sp(16)
                    val fontSizeSp24 = ColorResolver.sp(24)
                    // The paragraph is set at 16 sp with a 24 sp line height and
                    // TextDecorationValue(1), followed by a 28 dp spacer.
                    TextComponents.richText(annotated, null, primaryColor, fontSize16, TextDecorationValue(1), null, null, 0L, null, null, fontSizeSp24, 0, false, 0, 0, null, null, null, composer, 3072, 6, 261090,)
                    SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.e(ColorTokens.base, 28f))
                }
            }
        }
    }
}
