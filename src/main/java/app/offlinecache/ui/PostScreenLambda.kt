/*
 * Holds three untyped captures and a case number, and on invoke(composer, changed) draws one of
 * seven UI fragments. The fragments are a password form with a mismatch warning, a danger button
 * for a post, a text row with an optional icon, a moderation text button, a quick-reaction row, a
 * list of mention suggestions and a chat action label. Each case first tries to skip when the
 * changed bits allow it. Layout nodes are built through ComposerImpl in a fixed order: start a
 * reusable node, create or reuse it, then write the measure policy, composition locals, key hash
 * and modifier, draw the children and end the node. Callbacks kept across passes live in replace
 * groups and are compared against the empty slot sentinel.
 */
package app.offlinecache.ui

import app.callbacks.ArgumentCallback
import app.callbacks.StateSetter
import app.chat.ChatRoomAction
import app.chat.FeedUiState
import app.chat.MentionSuggestion
import app.chat.ModerationViewModel
import app.chat.ui3.ChatComposables
import app.chat.ui3.ReactionPicker
import app.chat.ui3.StateToggle
import app.clip.Clipping
import app.common.KeyHashHelper
import app.feed.PostActionHandler
import app.graphics.ColorValue
import app.graphics.LinearGradient
import app.icons.AppIcons
import app.layout.Arrangements
import app.layout.BoxPolicies
import app.layout.ColumnMeasurePolicy
import app.layout.ColumnPolicies
import app.layout.HorizontalArrangement
import app.layout.PaddingValues
import app.layout.RowMeasurePolicy
import app.layout.RowPolicies
import app.layout.SpacedArrangement
import app.layout.Spacers
import app.material.ButtonDefaults
import app.material.Buttons
import app.material.Icons
import app.material.TextFields
import app.material.Texts
import app.measure.MeasurePolicy
import app.modifier.Alignments
import app.modifier.EmptyModifier
import app.modifier.HorizontalAlignment
import app.modifier.Modifier
import app.modifier.ModifierMaterializer
import app.modifier.VerticalAlignment
import app.node.NodeFactory
import ui.layout.NodeSetter
import app.node.NodeSetters
import app.posts.PostComposables
import app.shapes.Shapes
import app.shared.SharedIcons
import app.main.AppUtils
import app.state.Applier
import app.state.Composer
import app.state.ComposerImpl
import app.state.Composers
import app.state.CompositionLocalMap
import app.state.EmptySlot
import app.state.MutableState
import app.text.FontWeight
import app.theme.Palette
import app.theme.ThemeColors
import app.units.TextUnits
import app.vector.VectorImage
import coil.compose.SingletonAsyncImageKt
import com.midedor.shared.domain.model.Post

/**
 * The captures have no fixed types; their meaning depends on caseIndex. Case 0 expects three
 * MutableState holding String; case 1 a MutableState, a PostActionHandler and a Post; case 2 three
 * nullable Strings; case 3 a MutableState, a ModerationViewModel and a nullable String; case 4 a
 * MutableState, ThemeColors and a Function1; case 5 a List of MentionSuggestion, a Function1 and
 * ThemeColors; any other index a ChatRoomAction, a FeedUiState and ThemeColors. A wrong pairing
 * shows up only as a ClassCastException inside invoke.
 */
class PostScreenLambda(
    @JvmField val firstCapture: Any?,
    @JvmField val secondCapture: Any?,
    @JvmField val thirdCapture: Any?,
    @JvmField val caseIndex: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The state is taken as the third parameter but stored as firstCapture, which is the slot
     * every case reads a MutableState from.
     */
    constructor(secondCapture: Any?, thirdCapture: Any?, state: MutableState<*>, caseIndex: Int) :
        this(state, secondCapture, thirdCapture, caseIndex)

    /**
     * p1 must be a Composer and p2 a Number carrying the changed bits. Every path returns Unit,
     * and the four locals below are read once and shared by all cases.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val alignStart: HorizontalAlignment = Alignments.start
        val alignCenterVertically: VerticalAlignment = Alignments.centerVertically
        // emptySlot is what rememberedValue returns when nothing has been stored yet. Every
        // remember block below compares against it by identity (===).
        val emptySlot: EmptySlot = Composers.empty
        val emptyModifier: EmptyModifier = EmptyModifier.INSTANCE
        when (caseIndex) {
            0 -> {
                val composer = p1 as Composer
                // Nothing changed since the last composition: skip the group
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    // The mask 0xb keeps bits 0, 1 and 3. So p2 = 2 and p2 = 6 both give 2, while
                    // p2 = 3 gives 3 and forces a full render. Even on 2, the group is skipped
                    // only when the composer reports isSkipping.
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                val arrangementStart: HorizontalArrangement = Arrangements.start
                // The column spaces its children by 12 and aligns them to the start. The policy is
                // computed before the node starts because updateNode writes it into that node
                // afterwards.
                val columnPolicy: ColumnMeasurePolicy =
                    ColumnPolicies.columnMeasurePolicy(SpacedArrangement(12f), alignStart, composer, 6)
                // The key hash, composition local map and materialized modifier are read before
                // startReusableNode; the updateNode calls below then write them into the node.
                val impl = composer as ComposerImpl
                val keyHash = impl.compoundKeyHash
                val localMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                val nodeModifier: Modifier = ModifierMaterializer.materialize(composer, emptyModifier)
                val factory: NodeFactory = NodeSetters.nodeFactory
                // Without an Applier the node cannot be created, so the case reports through
                // AppUtils.invalidApplier and then throws, which ends this path even if
                // invalidApplier returns.
                if (impl.applier !is Applier) {
                    AppUtils.invalidApplier()
                    throw NullPointerException()
                }
                // startReusableNode pairs with the end(true) at the end of this case. Between the
                // two, inserting decides whether a new node is built from the factory on the first
                // pass or the existing one is reused on later passes.
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(factory)
                } else {
                    impl.useNode()
                }
                AppUtils.updateNode(composer, columnPolicy, NodeSetters.setMeasurePolicy)
                AppUtils.updateNode(composer, localMap, NodeSetters.setCompositionLocalMap)
                val setKeyHash: NodeSetter = NodeSetters.setCompositeKeyHash
                // The key hash is written only on first insertion or when it differs from the
                // stored remembered value, so an unchanged hash is not rewritten on each
                // recomposition.
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    KeyHashHelper.applyCompositeKeyHash(keyHash, impl, keyHash, setKeyHash)
                }
                AppUtils.updateNode(composer, nodeModifier, NodeSetters.setModifier)

                // All three fields follow the same steps: read the current text from the state,
                // remember a setter for that state, then draw the text field with it.
                val currentState = firstCapture as MutableState<*>
                val currentValue = currentState.value as String
                val currentModifier = androidx.compose.foundation.layout.d_2.c(emptyModifier, 1.0f)
                // The replace group wraps only the remember step and is closed by end(false)
                // before the field is drawn, so the setter's slot stays at the same position on
                // every pass.
                impl.startReplaceGroup(562151267)
                var currentSetter = impl.rememberedValue()
                if (currentSetter === emptySlot) {
                    // The setter is created once per state. After the first store, rememberedValue
                    // no longer returns emptySlot, so later passes reuse it even if the state's
                    // value changes.
                    currentSetter = StateSetter(currentState, 8)
                    impl.updateRememberedValue(currentSetter)
                }
                val onCurrentChange = currentSetter as Function1<*, *>
                impl.end(false)
                // The trailing integer arguments are identical for all three fields; the fields
                // differ only in value, setter, modifier target and label.
                TextFields.textField(currentValue, onCurrentChange, currentModifier, false, false, null,
                    ScreenComposables.currentPasswordLabel, null, null, null, null, null, null, false,
                    null, null, null, true, 0, 0, null, null, null, composer, 1573296, 12582912, 0, 8257464)

                val newState = secondCapture as MutableState<*>
                val newValue = newState.value as String
                val newModifier = androidx.compose.foundation.layout.d_2.c(emptyModifier, 1.0f)
                impl.startReplaceGroup(562161087)
                var newSetter = impl.rememberedValue()
                if (newSetter === emptySlot) {
                    newSetter = StateSetter(newState, 9)
                    impl.updateRememberedValue(newSetter)
                }
                val onNewChange = newSetter as Function1<*, *>
                impl.end(false)
                TextFields.textField(newValue, onNewChange, newModifier, false, false, null,
                    ScreenComposables.newPasswordLabel, null, null, null, null, null, null, false,
                    null, null, null, true, 0, 0, null, null, null, composer, 1573296, 12582912, 0, 8257464)

                val confirmState = thirdCapture as MutableState<*>
                val confirmValue = confirmState.value as String
                val confirmModifier = androidx.compose.foundation.layout.d_2.c(emptyModifier, 1.0f)
                impl.startReplaceGroup(562170851)
                var confirmSetter = impl.rememberedValue()
                if (confirmSetter === emptySlot) {
                    confirmSetter = StateSetter(confirmState, 10)
                    impl.updateRememberedValue(confirmSetter)
                }
                val onConfirmChange = confirmSetter as Function1<*, *>
                impl.end(false)
                TextFields.textField(confirmValue, onConfirmChange, confirmModifier, false, false, null,
                    ScreenComposables.confirmPasswordLabel, null, null, null, null, null, null, false,
                    null, null, null, true, 0, 0, null, null, null, composer, 1573296, 12582912, 0, 8257464)

                // The warning has its own replace group, so whether it appears or not does not
                // shift later slots. The first end(false) closes that group, and end(true) closes
                // the column node.
                impl.startReplaceGroup(562178016)
                // Both new password fields are filled in but differ
                if ((newState.value as String).length > 0 && (confirmState.value as String).length > 0
                    && (newState.value as String) != (confirmState.value as String)) {
                    // With new = "abc" and confirm = "" nothing is shown. With "abc" and "abd"
                    // this text is drawn in Palette.danger at 12 sp. The values are read again
                    // from the states, not from the locals read earlier.
                    Texts.text("\u041f\u0430\u0440\u043e\u043b\u0438 \u043d\u0435 \u0441\u043e\u0432\u043f\u0430\u0434\u0430\u044e\u0442",
                        null, Palette.danger, TextUnits.sp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, null, composer, 3078, 0, 131058)
                }
                impl.end(false)
                impl.end(true)
                return Unit
            }
            1 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                val handler = secondCapture as PostActionHandler
                val post = thirdCapture as Post
                val state = firstCapture as MutableState<*>
                // The click callback bundles the handler, the post and the state. It is built anew
                // on each pass rather than remembered.
                val onClick = ActionCallback(handler, post, state, 4)
                val contentPadding: PaddingValues = ButtonDefaults.contentPadding
                // Palette.danger is the first color given to buttonColors, and the other three are
                // passed as 0L. The label comes from PostComposables.dangerButtonContent.
                Buttons.button(onClick, null, false, null,
                    ButtonDefaults.buttonColors(Palette.danger, 0L, 0L, 0L, composer, 14), null, null, null, null,
                    PostComposables.dangerButtonContent, composer, 805306368, 494)
                return Unit
            }
            2 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                // The row arranges children from the start and centers them vertically; it holds
                // the text and, on a match, a spacer and an icon.
                val rowPolicy: RowMeasurePolicy =
                    RowPolicies.rowMeasurePolicy(Arrangements.start, alignCenterVertically, composer, 48)
                val impl = composer as ComposerImpl
                val keyHash = impl.compoundKeyHash
                val localMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                val nodeModifier: Modifier = ModifierMaterializer.materialize(composer, emptyModifier)
                val factory: NodeFactory = NodeSetters.nodeFactory
                if (impl.applier !is Applier) {
                    AppUtils.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(factory)
                } else {
                    impl.useNode()
                }
                AppUtils.updateNode(composer, rowPolicy, NodeSetters.setMeasurePolicy)
                AppUtils.updateNode(composer, localMap, NodeSetters.setCompositionLocalMap)
                val setKeyHash: NodeSetter = NodeSetters.setCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    KeyHashHelper.applyCompositeKeyHash(keyHash, impl, keyHash, setKeyHash)
                }
                AppUtils.updateNode(composer, nodeModifier, NodeSetters.setModifier)
                // firstCapture may be null and is passed to the text as it is.
                val text = firstCapture as String?
                Texts.text(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                    composer, 0, 0, 131070)
                // Equality on two nullable Strings treats null == null as a match, so the 16-unit
                // icon tinted with Palette.highlight also appears when both captures are null.
                impl.startReplaceGroup(753943936)
                // Marks the entry that matches the current one
                if ((secondCapture as String?) == (thirdCapture as String?)) {
                    Spacers.spacer(composer, androidx.compose.foundation.layout.d_2.o(8f))
                    val checkIcon: VectorImage = AppIcons.checkIcon()
                    val tint = Palette.highlight
                    Icons.icon(checkIcon, null, androidx.compose.foundation.layout.d_2.k(emptyModifier, 16f), tint,
                        composer, 432, 0)
                }
                impl.end(false)
                impl.end(true)
                return Unit
            }
            3 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                // Like case 1, this case builds a fresh callback from the moderation view model,
                // the text and the state on each pass, without remembering it.
                val state = firstCapture as MutableState<*>
                val moderation = secondCapture as ModerationViewModel
                val text = thirdCapture as String?
                Buttons.textButton(ActionCallback(moderation, text, state, 6), null, false, null, null, null, null,
                    null, null, ChatComposables.textButtonContent, composer, 805306368, 510)
                return Unit
            }
            4 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                // The row spaces children by 2 and centers them vertically. It contains one
                // clickable emoji per entry of ReactionPicker.quickReactions and ends with an
                // expand icon.
                val rowModifier: Modifier = androidx.compose.foundation.layout.a_2.l(emptyModifier, 8f, 6f)
                val arrangementStart: HorizontalArrangement = Arrangements.start
                val rowPolicy: RowMeasurePolicy =
                    RowPolicies.rowMeasurePolicy(SpacedArrangement(2f), alignCenterVertically, composer, 54)
                val impl = composer as ComposerImpl
                val keyHash = impl.compoundKeyHash
                val localMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                val nodeModifier: Modifier = ModifierMaterializer.materialize(composer, rowModifier)
                val factory: NodeFactory = NodeSetters.nodeFactory
                if (impl.applier !is Applier) {
                    AppUtils.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(factory)
                } else {
                    impl.useNode()
                }
                AppUtils.updateNode(composer, rowPolicy, NodeSetters.setMeasurePolicy)
                AppUtils.updateNode(composer, localMap, NodeSetters.setCompositionLocalMap)
                val setKeyHash: NodeSetter = NodeSetters.setCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    KeyHashHelper.applyCompositeKeyHash(keyHash, impl, keyHash, setKeyHash)
                }
                AppUtils.updateNode(composer, nodeModifier, NodeSetters.setModifier)
                impl.startReplaceGroup(550712454)
                // Each emoji reuses the same inner group key, so entries are matched to their
                // remembered callbacks by position in the list. An empty list draws only the
                // expand icon.
                for (emoji in ReactionPicker.quickReactions as List<String>) {
                    val fontSize = TextUnits.sp(26)
                    // Every emoji gets its own string, "reaction_picker_emoji_" followed by the
                    // emoji, and a circular clip.
                    val emojiModifier = Clipping.clip(
                        androidx.compose.ui.platform.a_2.a(emptyModifier, "reaction_picker_emoji_" + emoji),
                        Shapes.circle)
                    impl.startReplaceGroup(1300225093)
                    val onSelect = thirdCapture as Function1<*, *>
                    // Kotlin's or on Booleans does not short-circuit, so both changed checks run
                    // on every pass. The callback is rebuilt when either the selection function or
                    // the emoji changed.
                    val changed = impl.changed(onSelect) or impl.changed(emoji)
                    var remembered = impl.rememberedValue()
                    if (changed || remembered === emptySlot) {
                        // For a list of two emojis, two ArgumentCallback instances are cached,
                        // each holding its own emoji and the shared onSelect.
                        remembered = ArgumentCallback(3, emoji, onSelect)
                        impl.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    impl.end(false)
                    Texts.text(emoji,
                        androidx.compose.foundation.layout.a_2.k(
                            androidx.compose.foundation.a_2.f(emojiModifier, false, null, onClick, 7), 4f),
                        0L, fontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null, null, composer, 3072, 0, 131060)
                }
                impl.end(false)
                val expandIcon: VectorImage = SharedIcons.expandIcon()
                val iconModifier = Clipping.clip(emptyModifier, Shapes.circle)
                impl.startReplaceGroup(550736358)
                // The toggle is remembered with no changed check. It therefore keeps the
                // MutableState from the first composition even if firstCapture later holds a
                // different state.
                var toggle = impl.rememberedValue()
                if (toggle === emptySlot) {
                    val expandedState = firstCapture as MutableState<*>
                    toggle = StateToggle(expandedState, 0)
                    impl.updateRememberedValue(toggle)
                }
                val onExpand = toggle as Function0<*>
                impl.end(false)
                // The description string is passed as it is. The tint is the icon color of the
                // ThemeColors in secondCapture.
                Icons.icon(expandIcon, "\u0420\u0430\u0437\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u0440\u0435\u0430\u043a\u0446\u0438\u0438",
                    androidx.compose.foundation.layout.a_2.k(
                        androidx.compose.foundation.a_2.f(iconModifier, false, null, onExpand, 7), 4f),
                    (secondCapture as ThemeColors).icon, composer, 48, 0)
                // Closes the row node that was opened before the emoji loop.
                impl.end(true)
                return Unit
            }
            5 -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                // The column stacks one row per mention from the top; an empty list leaves it with
                // no children.
                val columnModifier: Modifier = androidx.compose.foundation.layout.a_2.m(emptyModifier, 0.0f, 4f, 1)
                val columnPolicy: ColumnMeasurePolicy =
                    ColumnPolicies.columnMeasurePolicy(Arrangements.top, alignStart, composer, 0)
                val impl = composer as ComposerImpl
                val keyHash = impl.compoundKeyHash
                val localMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                val nodeModifier: Modifier = ModifierMaterializer.materialize(composer, columnModifier)
                val factory: NodeFactory = NodeSetters.nodeFactory
                // Whether an Applier is present is checked once here, and the result is reused for
                // the nested row and avatar box nodes instead of reading impl.applier again.
                val hasApplier = impl.applier is Applier
                if (!hasApplier) {
                    AppUtils.invalidApplier()
                    throw NullPointerException()
                }
                impl.startReusableNode()
                if (impl.inserting) {
                    impl.createNode(factory)
                } else {
                    impl.useNode()
                }
                AppUtils.updateNode(composer, columnPolicy, NodeSetters.setMeasurePolicy)
                AppUtils.updateNode(composer, localMap, NodeSetters.setCompositionLocalMap)
                val setKeyHash: NodeSetter = NodeSetters.setCompositeKeyHash
                if (impl.inserting || impl.rememberedValue() != keyHash) {
                    KeyHashHelper.applyCompositeKeyHash(keyHash, impl, keyHash, setKeyHash)
                }
                AppUtils.updateNode(composer, nodeModifier, NodeSetters.setModifier)
                impl.startReplaceGroup(-1256487093)
                for (mention in firstCapture as List<MentionSuggestion>) {
                    val rowBase = androidx.compose.foundation.layout.d_2.c(emptyModifier, 1.0f)
                    impl.startReplaceGroup(-1967470108)
                    val onSelect = secondCapture as Function1<*, *>
                    // As in the reaction row, the non-short-circuit or runs both checks. The
                    // SelectionCallback is rebuilt only when onSelect or the mention differs from
                    // the previous pass at this position.
                    val changed = impl.changed(onSelect) or impl.changed(mention)
                    var remembered = impl.rememberedValue()
                    if (changed || remembered === emptySlot) {
                        remembered = SelectionCallback(onSelect, 17, mention)
                        impl.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as Function0<*>
                    impl.end(false)
                    val rowModifier = androidx.compose.foundation.layout.a_2.l(
                        androidx.compose.foundation.a_2.f(rowBase, false, null, onClick, 7), 12f, 8f)
                    val arrangementStart: HorizontalArrangement = Arrangements.start
                    val rowPolicy: RowMeasurePolicy =
                        RowPolicies.rowMeasurePolicy(SpacedArrangement(10f), alignCenterVertically, composer, 54)
                    val rowKeyHash = impl.compoundKeyHash
                    val rowLocalMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                    val rowNodeModifier: Modifier = ModifierMaterializer.materialize(composer, rowModifier)
                    // rowFactory is also used to create the avatar box in the fallback branch. The
                    // setter locals below are likewise shared with that box.
                    val rowFactory: NodeFactory = NodeSetters.nodeFactory
                    if (!hasApplier) {
                        AppUtils.invalidApplier()
                        throw NullPointerException()
                    }
                    impl.startReusableNode()
                    if (impl.inserting) {
                        impl.createNode(rowFactory)
                    } else {
                        impl.useNode()
                    }
                    val setMeasurePolicy: NodeSetter = NodeSetters.setMeasurePolicy
                    AppUtils.updateNode(composer, rowPolicy, setMeasurePolicy)
                    val setLocalMap: NodeSetter = NodeSetters.setCompositionLocalMap
                    AppUtils.updateNode(composer, rowLocalMap, setLocalMap)
                    val rowSetKeyHash: NodeSetter = NodeSetters.setCompositeKeyHash
                    if (impl.inserting || impl.rememberedValue() != rowKeyHash) {
                        KeyHashHelper.applyCompositeKeyHash(rowKeyHash, impl, rowKeyHash, rowSetKeyHash)
                    }
                    val setModifier: NodeSetter = NodeSetters.setModifier
                    AppUtils.updateNode(composer, rowNodeModifier, setModifier)
                    val avatarUrl = mention.avatarUrl
                    val colors = thirdCapture as ThemeColors
                    // The two branches use different replace group keys, so switching between an
                    // image and a letter replaces the content instead of reusing the other
                    // branch's slots. Coil's AsyncImage receives the mention name as its content
                    // description.
                    if (avatarUrl != null) {
                        impl.startReplaceGroup(653451157)
                        val avatarModifier = Clipping.clip(
                            androidx.compose.foundation.layout.d_2.k(emptyModifier, 24f), Shapes.circle)
                        SingletonAsyncImageKt.AsyncImage_gl8XCv8(mention.avatarUrl, mention.name, avatarModifier, null,
                            null, null, null, 0.0f, null, 0, false, null, composer, 0, 0, 4088)
                        impl.end(false)
                    } else {
                        // No avatar: initial letter on a gradient circle
                        impl.startReplaceGroup(653825110)
                        val avatarModifier = Clipping.clip(
                            androidx.compose.foundation.layout.d_2.k(emptyModifier, 24f), Shapes.circle)
                        val startColor = colors.primary
                        val endColor = Palette.gradientEnd
                        // The gradient runs from the theme's primary color to Palette.gradientEnd,
                        // behind a 24-unit circular clip.
                        val colorList = listOf(ColorValue(startColor), ColorValue(endColor))
                        val backgroundModifier = androidx.compose.foundation.a_2.a(avatarModifier,
                            LinearGradient(colorList, 0L, 9187343241974906880L, 0), null, 6)
                        val boxPolicy: MeasurePolicy = BoxPolicies.boxMeasurePolicy(Alignments.center, false)
                        val boxKeyHash = impl.compoundKeyHash
                        val boxLocalMap: CompositionLocalMap = impl.currentCompositionLocalMap()
                        val boxNodeModifier: Modifier = ModifierMaterializer.materialize(composer, backgroundModifier)
                        if (!hasApplier) {
                            AppUtils.invalidApplier()
                            throw NullPointerException()
                        }
                        impl.startReusableNode()
                        if (impl.inserting) {
                            impl.createNode(rowFactory)
                        } else {
                            impl.useNode()
                        }
                        AppUtils.updateNode(composer, boxPolicy, setMeasurePolicy)
                        AppUtils.updateNode(composer, boxLocalMap, setLocalMap)
                        if (impl.inserting || impl.rememberedValue() != boxKeyHash) {
                            KeyHashHelper.applyCompositeKeyHash(boxKeyHash, impl, boxKeyHash, rowSetKeyHash)
                        }
                        AppUtils.updateNode(composer, boxNodeModifier, setModifier)
                        // An empty name gives "?"; otherwise the first character is uppercased, so
                        // "xyz" gives "X".
                        val firstChar = mention.name.firstOrNull()
                        val initial: String
                        if (firstChar != null) {
                            initial = firstChar.toString().uppercase()
                        } else {
                            initial = "?"
                        }
                        val initialSize = TextUnits.sp(11)
                        val initialWeight = FontWeight.bold
                        Texts.text(initial, null, ColorValue.white, initialSize, null, initialWeight, null, 0L, null,
                            null, 0L, 0, false, 0, 0, null, null, composer, 200064, 0, 131026)
                        // end(true) closes the box node and end(false) its replace group, in the
                        // reverse order of opening.
                        impl.end(true)
                        impl.end(false)
                    }
                    val nameSize = TextUnits.sp(14)
                    val nameColor = colors.text
                    // The name is drawn at 14 sp in the theme's text color.
                    Texts.text(mention.name, null, nameColor, nameSize, null, null, null, 0L, null, null, 0L, 2, false,
                        1, 0, null, null, composer, 3072, 3120, 120818)
                    // Closes the row node opened for this mention, so each iteration opens and
                    // closes exactly one row.
                    impl.end(true)
                }
                // end(false) closes the group around the loop, and end(true) closes the column
                // node.
                impl.end(false)
                impl.end(true)
                return Unit
            }
            else -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 0xb) == 2) {
                    val skipImpl = composer as ComposerImpl
                    if (skipImpl.isSkipping()) {
                        skipImpl.skipToGroupEnd()
                        return Unit
                    }
                }
                // The label's color and weight are both chosen by testing whether this action is
                // the very instance held as the feed's selected one.
                val item = firstCapture as ChatRoomAction
                val label = item.label
                val selected = (secondCapture as FeedUiState).selected
                // Identity (===) is used, so an equal but distinct object counts as unselected.
                // The selected action gets semiBold weight and the primary color; any other gets
                // normal weight and the text color.
                val weight = if (item === selected) FontWeight.semiBold else FontWeight.normal
                val colors = thirdCapture as ThemeColors
                Texts.text(label, null, if (item === selected) colors.primary else colors.text, 0L, null, weight, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131034)
                return Unit
            }
        }
    }
}
