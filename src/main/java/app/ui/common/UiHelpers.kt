/*
 * Holds a set of static UI helpers in a companion object: vector icons built on first use and kept
 * in static slots, key-event and pointer-gesture helpers, MIME-type lookup by file extension, and
 * several screen builders that drive a ComposerImpl by hand. Each builder opens a restart group
 * and folds per-parameter change bits into a dirty mask. It skips its body when nothing changed
 * and the composer allows skipping; otherwise it emits layout nodes and children. Finally it
 * stores a block on the returned scope that calls the same function again with the same arguments.
 * AppLockScreen keeps the typed digits in remembered state, shows PinDots for their count and
 * gives PinKeypad handlers bound to that state.
 */
package app.ui.common

import android.content.Context
import android.net.Uri
import android.text.InputFilter
import android.view.KeyEvent
import app.chat.AppLockViewModel
import app.navigation.NavigateAction
import app.chat.media.TabDestination
import app.chat.ui3.ComposeHelpers2
import app.collections.FormatHelper
import app.compose.KeyHashUpdater
import app.futures.FutureListener
import app.futures.FutureWaiter
import app.futures.ResolvableFuture
import app.futures.util.FutureHelper
import app.gestures.TapKinds
import app.gestures.press.PressCallback
import app.gestures.press.PressHandler
import app.gestures.tracking.ThresholdHelper
import app.geometry.DistanceUtils
import app.hash.Entry
import app.hash.EntryChecks
import app.hash.EntryDelegate
import app.hash.EntryList
import app.hash.EntryOwner
import app.hash.PointerPass
import app.hash.SharedHelpers
import app.hash.ViewHolderState
import app.icons.MoreIcons
import app.icons.OutlinedIcons
import app.lazy.KeyedItems
import app.main.AppUtils
import app.media.ImageLoadTask
import app.media.ImageRequest
import app.gallery.NavActionHandler
import app.offlinecache.ui.ActionCallback
import app.offlinecache.ui.ActionLambda
import app.persistent.ComposableLambdaFactory
import app.results.FailureResult
import app.state.ApplierHolder
import app.state.ComposeUtils
import app.state.Composer
import app.state.ComposerImpl
import app.state.Effects
import app.state.EmptySlot
import app.state.MutableState
import app.state.PathBuilder
import app.state.SlotDefaults
import app.taps.TapHandler
import app.ui.content.DeferredAction
import app.ui.content.IconContent
import app.ui.content.KeyPressAction
import app.ui.content.LockStateEffect
import app.ui.content.ScreenContentLambda
import app.ui.content.StateResetCallback
import app.ui.draw.BorderModifiers
import app.ui.extras.AppFonts
import app.ui.extras.DefaultClickAction
import app.ui.font.FontWeightValue
import app.ui.geometry.ScalePair
import app.ui.graphics.Colors
import app.ui.graphics.Shape
import app.ui.graphics.ShapeDefaults
import app.ui.graphics.SolidColor
import app.ui.handlers.PinKeypadHandlers
import app.ui.inline.InlineHelpers
import app.ui.interaction.InteractionSourceImpl
import app.ui.lambdas.TextLambda
import app.ui.layout.Arrangements
import app.ui.layout.BoxLayouts
import app.ui.layout.ColumnPolicies
import app.ui.layout.InsetsPadding
import app.ui.layout.ListSpacing
import app.ui.layout.RowPolicies
import app.ui.layout.RowWeightModifiers
import app.ui.layout.SpacerComponents
import app.ui.layout.WeightModifiers
import app.ui.modifier.Alignments
import app.ui.modifier.EmptyModifier
import app.ui.modifier.Modifier
import app.ui.modifier.ModifierFactory
import app.ui.node.NodeSetters
import app.ui.platform.Inspection
import app.ui.platform.ViewConfig
import app.ui.recommend.RecommendedRow
import app.ui.screens.AppColors
import app.ui.screens.CompositionLocals
import app.ui.screens.Palette
import app.ui.screens.ThemeShapes
import app.ui.semantics.SemanticsModifiers
import app.ui.support.UiSupport
import ui.brush.TextAlignValue
import app.ui.units.ShapeValue
import app.ui.vector.ImageVector
import app.ui.vector.ImageVectorBuilder
import app.ui.vector.LineToNode
import app.ui.vector.MoveToNode
import app.ui.vector.PathNodes
import app.ui.vector.RelativeLineToNode
import app.ui.vector.RelativeMoveToNode
import app.ui.vector.RelativeVerticalToNode
import app.ui.vector.VectorDefaults
import app.ui.widgets.IconBox
import app.ui.widgets.MaterialWidgets
import app.ui.widgets.TextComponents
import app.ui.widgets.ThemeLocal
import app.ui.widgets.ThemeTypography
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Abstract holder. Every concrete helper lives in the companion object, so it is called
 * statically. Instances exist only through subclasses, which implement the abstract members at the
 * end of the class.
 */
abstract class UiHelpers {
    companion object {
        @JvmField var iconCache: ImageVector? = null
        @JvmField var auxIconCache: ImageVector? = null

        @JvmField var extraIconCache: ImageVector? = null

        /**
         * Static slot for getExpandMoreIcon. It stays null until the first call builds the vector,
         * and every later call returns the stored instance.
         */
        @JvmField var expandMoreIcon: ImageVector? = null

        /**
         * Static slot for getLockIcon, filled by its first call and returned unchanged afterwards.
         */
        @JvmField var lockIcon: ImageVector? = null

        /**
         * Static slot for getPlayArrowIcon, filled by its first call and returned unchanged
         * afterwards.
         */
        @JvmField var playArrowIcon: ImageVector? = null

        /**
         * Static slot for getVideocamIcon, filled by its first call and returned unchanged
         * afterwards.
         */
        @JvmField var videocamIcon: ImageVector? = null

        @JvmField var spareIconCache: ImageVector? = null

        /**
         * Works only on a future that has already completed. An unfinished one raises
         * IllegalStateException, with the future's string form in the message, instead of
         * blocking. Callers must await or check completion first. The value itself is read through
         * FutureHelper.getUninterruptibly.
         */
        fun getFutureValue(future: Future<*>): Any? {
            if (!future.isDone) throw IllegalStateException(FormatHelper.format("Future was expected to be done: %s", future))
            return FutureHelper.getUninterruptibly(future)
        }

        /**
         * Builds the chevron once and returns the cached instance on later calls. The cache check,
         * build and store follow the same order in every icon getter here.
         */
        fun getExpandMoreIcon(): ImageVector {
            val cached = expandMoreIcon
            if (cached != null) {
                return cached
            }
            val builder = ImageVectorBuilder("Filled.ExpandMore", false)
            val defaultFillType = VectorDefaults.defaultFillType
            val solidColor = SolidColor(Colors.black)
            // The nodes are filled by hand rather than through a PathBuilder. Their order is the
            // drawing order, so reordering them changes the shape.
            val nodes = ArrayList<Any>(32)
            nodes.add(MoveToNode(16.59f, 8.59f))
            nodes.add(LineToNode(12.0f, 13.17f))
            nodes.add(LineToNode(7.41f, 8.59f))
            nodes.add(LineToNode(6.0f, 10.0f))
            // Relative steps continue from the last absolute point. From (6, 10), the step (6, 6)
            // reaches the tip at (12, 16), and the next step (6, -6) reaches (18, 10) before the
            // path closes back to (16.59, 8.59).
            nodes.add(RelativeLineToNode(6.0f, 6.0f))
            nodes.add(RelativeLineToNode(6.0f, -6.0f))
            nodes.add(PathNodes.close)
            ImageVectorBuilder.addPath(builder, nodes, 0, solidColor)
            val vector = builder.build()
            // Storing into the static slot before returning is what makes every later call skip
            // the build.
            expandMoreIcon = vector
            return vector
        }

        /**
         * The id depends only on keyCode. Two events with the same key but a different action,
         * meta state or repeat count therefore get the same id.
         */
        fun getKeyEventId(event: KeyEvent): Long {
            return ComposeHelpers2.packToLong(event.keyCode)
        }

        /**
         * Follows the same lazy build-and-cache pattern as getExpandMoreIcon, but uses PathBuilder
         * commands instead of a hand-filled node list. The path has three closed subpaths.
         */
        fun getLockIcon(): ImageVector {
            val cached = lockIcon
            if (cached != null) {
                return cached
            }
            val builder = ImageVectorBuilder("Filled.Lock", false)
            val defaultFillType = VectorDefaults.defaultFillType
            val solidColor = SolidColor(Colors.black)
            val pathBuilder = PathBuilder(2)
            pathBuilder.moveTo(18.0f, 8.0f)
            pathBuilder.horizontalLineToRelative(-1.0f)
            pathBuilder.lineTo(17.0f, 6.0f)
            pathBuilder.curveToRelative(0.0f, -2.76f, -2.24f, -5.0f, -5.0f, -5.0f)
            pathBuilder.reflectiveCurveTo(7.0f, 3.24f, 7.0f, 6.0f)
            pathBuilder.verticalLineToRelative(2.0f)
            pathBuilder.lineTo(6.0f, 8.0f)
            pathBuilder.curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
            pathBuilder.verticalLineToRelative(10.0f)
            pathBuilder.curveToRelative(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
            pathBuilder.horizontalLineToRelative(12.0f)
            pathBuilder.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
            pathBuilder.lineTo(20.0f, 10.0f)
            pathBuilder.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
            pathBuilder.close()
            // Second subpath: the four curves go from (12, 17) to (10, 15), (12, 13), (14, 15) and
            // back to (12, 17). Together they trace a circle of radius 2 centred at (12, 15).
            pathBuilder.moveTo(12.0f, 17.0f)
            pathBuilder.curveToRelative(-1.1f, 0.0f, -2.0f, -0.9f, -2.0f, -2.0f)
            pathBuilder.reflectiveCurveToRelative(0.9f, -2.0f, 2.0f, -2.0f)
            pathBuilder.reflectiveCurveToRelative(2.0f, 0.9f, 2.0f, 2.0f)
            pathBuilder.reflectiveCurveToRelative(-0.9f, 2.0f, -2.0f, 2.0f)
            pathBuilder.close()
            // Third subpath: a closed contour from (15.1, 8) to (8.9, 8), up to (8.9, 6), over an
            // arch peaking at (12, 2.9) and back down to (15.1, 8).
            pathBuilder.moveTo(15.1f, 8.0f)
            pathBuilder.lineTo(8.9f, 8.0f)
            pathBuilder.lineTo(8.9f, 6.0f)
            pathBuilder.curveToRelative(0.0f, -1.71f, 1.39f, -3.1f, 3.1f, -3.1f)
            pathBuilder.curveToRelative(1.71f, 0.0f, 3.1f, 1.39f, 3.1f, 3.1f)
            pathBuilder.verticalLineToRelative(2.0f)
            pathBuilder.close()
            ImageVectorBuilder.addPath(builder, pathBuilder.nodes, 0, solidColor)
            val vector = builder.build()
            lockIcon = vector
            return vector
        }

        /**
         * A single closed triangle. It starts at (8, 5), drops 14 units to (8, 19), moves (11, -7)
         * to (19, 12) and closes back to (8, 5).
         */
        fun getPlayArrowIcon(): ImageVector {
            val cached = playArrowIcon
            if (cached != null) {
                return cached
            }
            val builder = ImageVectorBuilder("Filled.PlayArrow", false)
            val defaultFillType = VectorDefaults.defaultFillType
            val solidColor = SolidColor(Colors.black)
            val nodes = ArrayList<Any>(32)
            nodes.add(MoveToNode(8.0f, 5.0f))
            nodes.add(RelativeVerticalToNode(14.0f))
            nodes.add(RelativeLineToNode(11.0f, -7.0f))
            nodes.add(PathNodes.close)
            ImageVectorBuilder.addPath(builder, nodes, 0, solidColor)
            val vector = builder.build()
            playArrowIcon = vector
            return vector
        }

        /**
         * Same weight that NavigationTabs applies to the selected tab's label.
         */
        fun getEmphasizedFontWeight(): FontWeightValue {
            return FontWeightValue.emphasized
        }

        /**
         * Maps Android KeyEvent actions to plain integers. ACTION_DOWN (0) becomes 2, ACTION_UP
         * (1) becomes 1, and any other action value becomes 0.
         */
        fun getKeyEventType(event: KeyEvent): Int {
            val actionValue = event.action
            return when (actionValue) {
                0 -> 2
                1 -> 1
                else -> 0
            }
        }

        /**
         * Lazily built and cached like the other filled icons, as one closed subpath.
         */
        fun getVideocamIcon(): ImageVector {
            val cached = videocamIcon
            if (cached != null) {
                return cached
            }
            val builder = ImageVectorBuilder("Filled.Videocam", false)
            val defaultFillType = VectorDefaults.defaultFillType
            val solidColor = SolidColor(Colors.black)
            val pathBuilder = PathBuilder(2)
            // Traced from (17, 10.5): up to y 7, a corner curve to (16, 6), left to x 4, a corner
            // to (3, 7), down 10 to (3, 17), a corner to (4, 18), right 12 to (16, 18), and a
            // corner to (17, 17).
            pathBuilder.moveTo(17.0f, 10.5f)
            pathBuilder.verticalLineTo(7.0f)
            pathBuilder.curveToRelative(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
            pathBuilder.horizontalLineTo(4.0f)
            pathBuilder.curveToRelative(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
            pathBuilder.verticalLineToRelative(10.0f)
            pathBuilder.curveToRelative(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
            pathBuilder.horizontalLineToRelative(12.0f)
            pathBuilder.curveToRelative(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
            // After the body, the path goes up 3.5 to (17, 13.5), out (4, 4) to (21, 17.5), up 11
            // to (21, 6.5) and back (-4, 4) to (17, 10.5), where close ends it.
            pathBuilder.verticalLineToRelative(-3.5f)
            pathBuilder.lineToRelative(4.0f, 4.0f)
            pathBuilder.verticalLineToRelative(-11.0f)
            pathBuilder.lineToRelative(-4.0f, 4.0f)
            pathBuilder.close()
            ImageVectorBuilder.addPath(builder, pathBuilder.nodes, 0, solidColor)
            val vector = builder.build()
            videocamIcon = vector
            return vector
        }

        /**
         * Returns true only when every change passes EntryChecks.typeEquals against type 2, and
         * stops at the first change that fails. An empty change list yields true because the loop
         * never runs.
         */
        fun allEntriesHaveState(list: EntryList): Boolean {
            val entries = list.changes
            for (i in 0 until entries.size) {
                if (!EntryChecks.typeEquals(entries[i].type, 2)) {
                    return false
                }
            }
            return true
        }

        /**
         * Rethrows the exception carried by a FailureResult. Any other value, null included,
         * passes through without effect. This is the counterpart of toFailure.
         */
        fun throwIfFailure(result: Any?) {
            if (result is FailureResult) {
                throw result.exception
            }
        }

        /** Bottom tab row: a divider above a row with one icon-and-label item per destination. */
        fun NavigationTabs(selectedRoute: String, navigateTo: NavigateAction, modifier: Modifier?, parentComposer: Composer, changedFlags: Int) {
            // The cast requires a ComposerImpl. Any other Composer implementation fails here with
            // ClassCastException before any group is opened.
            val composer = parentComposer as ComposerImpl
            // The restart group opened here is closed by endRestartGroup at the end. The fixed key
            // identifies this group and must stay the same across compositions.
            composer.startRestartGroup(2060228780)
            // selectedRoute owns the low slot (mask 0xe). If the caller left that slot zero, the
            // composer is asked, and 4 (changed) or 2 (same) is ORed in. Otherwise the caller's
            // bits are kept as they are.
            val routeDirty = if ((changedFlags and 0xe) == 0) {
                changedFlags or (if (composer.changed(selectedRoute)) 4 else 2)
            } else {
                changedFlags
            }
            // navigateTo owns slot 0x70 and is compared by instance, giving 32 for a new instance
            // and 16 for the same one. ORing in 0x180 fills the third slot unconditionally, so the
            // skip test never waits on the modifier argument.
            val dirty = (if ((changedFlags and 0x70) == 0) routeDirty or (if (composer.changedInstance(navigateTo)) 32 else 16) else routeDirty) or 0x180
            val resultModifier: Modifier?
            if ((dirty and 0x2db) == 146 && composer.isSkipping()) {
                composer.skipToGroupEnd()
                resultModifier = modifier
            } else {
                val innerModifier = EmptyModifier.instance
                // Every localAppColors read in this class sits in its own replaceable group with
                // this same key. That keeps the read a separate group in the slot table.
                composer.startReplaceableGroup(-897549535)
                val localAppColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)
                // The outer column stacks its children from the top with start alignment, so the
                // divider comes first and the tab row follows.
                val outerMeasurePolicy = ColumnPolicies.measurePolicy(Arrangements.top, Alignments.start, composer, 0)
                // The key hash, the current local map and the materialized modifier are all taken
                // before startNode. They are written onto the node right after it is created or
                // reused.
                val joinedKey = composer.compoundKeyHash
                val currentCompositionLocalMap = composer.currentCompositionLocalMap()
                val outerLayoutComposable = ModifierFactory.materialize(composer, innerModifier)
                val outerLayoutNodeFactory2 = NodeSetters.nodeFactory
                // The applier check is computed once and reused for every node emitted below. A
                // composer whose applier is not an ApplierHolder reaches invalidApplier followed
                // by a NullPointerException, so no node is ever started on it.
                val nodeChecked = composer.applier is ApplierHolder
                if (!nodeChecked) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()
                // While inserting, which happens on first composition, a new node is created from
                // the factory. On later passes useNode takes the node already in the slot table.
                if (composer.inserting) {
                    composer.createNode(outerLayoutNodeFactory2)
                } else {
                    composer.useNode()
                }
                val outerSetModifier2 = NodeSetters.setMeasurePolicy
                ComposeUtils.setNodeValue(composer, outerMeasurePolicy, outerSetModifier2)
                val outerSetCompositionLocalMap2 = NodeSetters.setLocalMap
                ComposeUtils.setNodeValue(composer, currentCompositionLocalMap, outerSetCompositionLocalMap2)
                val outerSetCompositeKeyHash = NodeSetters.setKeyHash
                // The key-hash setter runs only while inserting or when the remembered hash
                // differs from the current one. Unchanged nodes are not rewritten.
                if (composer.inserting || composer.rememberedValue() != joinedKey) {
                    KeyHashUpdater.update(joinedKey, composer, joinedKey, outerSetCompositeKeyHash)
                }
                val outerSetModifier = NodeSetters.setModifier
                ComposeUtils.setNodeValue(composer, outerLayoutComposable, outerSetModifier)
                // The divider is emitted before the row, which places it on top of the row inside
                // the top-arranged column. It is tinted with the theme's outline colour.
                MaterialWidgets.divider(null, 1f, localAppColors.outline, composer, 48, 1)
                val rowModifier = androidx.compose.foundation.layout.d_2.c(innerModifier, 1.0f)
                val rectangleShape = ShapeDefaults.rectangle
                val shapedModifier = androidx.compose.foundation.a_2.b(rowModifier, localAppColors.surface, rectangleShape)
                val innerModifierPad = ModifierFactory.composed(shapedModifier, Inspection.noInfo, InsetsPadding(3, 4))
                val padding2 = androidx.compose.foundation.layout.d_2.e(innerModifierPad, 62f)
                // Items are spread evenly across the row and centred vertically.
                val rowMeasurePolicy = RowPolicies.measurePolicy(Arrangements.evenly, Alignments.centerVertically, composer, 54)
                val joinedKey2 = composer.compoundKeyHash
                val currentCompositionLocalMap2 = composer.currentCompositionLocalMap()
                val rowLayoutComposable = ModifierFactory.materialize(composer, padding2)

                if (!nodeChecked) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()

                if (composer.inserting) {
                    // The row reuses the outer node factory and setters. Only its measure policy,
                    // local map, key hash and modifier differ from the column's.
                    composer.createNode(outerLayoutNodeFactory2)
                } else {
                    composer.useNode()
                }

                ComposeUtils.setNodeValue(composer, rowMeasurePolicy, outerSetModifier2)

                ComposeUtils.setNodeValue(composer, currentCompositionLocalMap2, outerSetCompositionLocalMap2)

                if (composer.inserting || composer.rememberedValue() != joinedKey2) {
                    KeyHashUpdater.update(joinedKey2, composer, joinedKey2, outerSetCompositeKeyHash)
                }
                ComposeUtils.setNodeValue(composer, rowLayoutComposable, outerSetModifier)

                composer.startReplaceableGroup(1579853452)
                // Items are produced in TabDestination declaration order. Selection is an exact
                // string match on the route, so if no route equals selectedRoute, every item is
                // drawn muted at regular weight.
                for (destination in TabDestination.entries) {
                    val isSelected = selectedRoute == destination.route
                    val itemColor = if (isSelected) localAppColors.accent else localAppColors.muted
                    val fontWeight = if (isSelected) FontWeightValue.emphasized else FontWeightValue.regular
                    composer.startReplaceableGroup(-1099571420)
                    // The interaction source is remembered per item. The first composition finds
                    // the empty marker and stores a new InteractionSourceImpl; later passes return
                    // that same instance, so pressed state survives recomposition.
                    var interactionSourceObj = composer.rememberedValue()
                    val skipMarker = SlotDefaults.empty
                    if (interactionSourceObj == skipMarker) {
                        interactionSourceObj = InteractionSourceImpl()
                        composer.updateRememberedValue(interactionSourceObj)
                    }
                    val interactionSource = interactionSourceObj as InteractionSourceImpl
                    composer.end(false)
                    composer.startReplaceableGroup(-1099569325)
                    // The callback is rebuilt when the destination changed or when navigateTo's
                    // slot reads 32 (a new instance). Otherwise the remembered ActionCallback is
                    // reused, and the click target keeps a stable lambda.
                    val inputChanged = (dirty and 0x70) == 32
                    val needsInit = composer.changed(destination) or inputChanged
                    var clickCallback = composer.rememberedValue()
                    if (needsInit || clickCallback == skipMarker) {
                        clickCallback = ActionCallback(navigateTo, 2, destination)
                        composer.updateRememberedValue(clickCallback)
                    }
                    // The remembered slot holds the ActionCallback, which must be usable as a ()
                    // -> Unit for this cast to succeed.
                    val onClick = clickCallback as () -> Unit
                    composer.end(false)
                    val clickableModifier = androidx.compose.foundation.a_2.e(innerModifier, interactionSource, null, false, null, onClick, 28)
                    val itemSpacing = 4f
                    val fillModifier = androidx.compose.foundation.layout.a_2.l(clickableModifier, 16f, itemSpacing)
                    val innerAlignment = Alignments.centerHorizontally
                    val innerArrangement = Arrangements.start
                    // Each item is a column with 4 units between the icon and the label, centred
                    // horizontally.
                    val innerColumnMeasurePolicy = ColumnPolicies.measurePolicy(ListSpacing(itemSpacing), innerAlignment, composer, 54)
                    val innerJoinedKey = composer.compoundKeyHash
                    val innerCurrentLocalMap = composer.currentCompositionLocalMap()
                    val innerLayoutComposable = ModifierFactory.materialize(composer, fillModifier)
                    val innerNodeFactory = NodeSetters.nodeFactory

                    if (!nodeChecked) {
                        ComposeUtils.invalidApplier()
                        throw NullPointerException()
                    }
                    composer.startNode()

                    if (composer.inserting) {
                        composer.createNode(innerNodeFactory)
                    } else {
                        composer.useNode()
                    }

                    ComposeUtils.setNodeValue(composer, innerColumnMeasurePolicy, NodeSetters.setMeasurePolicy)

                    ComposeUtils.setNodeValue(composer, innerCurrentLocalMap, NodeSetters.setLocalMap)

                    val innerKeyHashSetter = NodeSetters.setKeyHash
                    if (composer.inserting || composer.rememberedValue() != innerJoinedKey) {
                        KeyHashUpdater.update(innerJoinedKey, composer, innerJoinedKey, innerKeyHashSetter)
                    }
                    ComposeUtils.setNodeValue(composer, innerLayoutComposable, NodeSetters.setModifier)
                    // Each icon is built once and cached in a shared static slot.
                    val icon: ImageVector = when (destination.ordinal) {
                        0 -> {
                            // Each tab icon is cached in a static field on another helper object
                            // (FutureHelper, FormatHelper, OutlinedIcons). Anything else that uses
                            // those fields shares the same instance.
                            var headlineIcon = FutureHelper.headlineIcon
                            if (headlineIcon == null) {
                                val builder = ImageVectorBuilder("Outlined.ViewHeadline", false)
                                val defaultFillType = VectorDefaults.defaultFillType
                                val solidColor = SolidColor(Colors.black)
                                val pathBuilder = PathBuilder(2)
                                // Four closed bars, each 16 wide from x 4 to 20 and 2 tall. They
                                // cover y 13 to 15, 17 to 19, 9 to 11 and 5 to 7.
                                pathBuilder.moveTo(4.0f, 15.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.lineTo(4.0f, 13.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(4.0f, 19.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.lineTo(4.0f, 17.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(4.0f, 11.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.lineTo(20.0f, 9.0f)
                                pathBuilder.lineTo(4.0f, 9.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.close()
                                pathBuilder.moveTo(4.0f, 5.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.lineTo(20.0f, 5.0f)
                                pathBuilder.lineTo(4.0f, 5.0f)
                                pathBuilder.close()
                                ImageVectorBuilder.addPath(builder, pathBuilder.nodes, 0, solidColor)
                                headlineIcon = builder.build()
                                FutureHelper.headlineIcon = headlineIcon
                            }
                            headlineIcon
                        }
                        1 -> {
                            var chatIcon = FormatHelper.chatBubbleIcon
                            if (chatIcon == null) {
                                val builder = ImageVectorBuilder("Outlined.ChatBubbleOutline", false)
                                val defaultFillType = VectorDefaults.defaultFillType
                                val solidColor = SolidColor(Colors.black)
                                val pathBuilder = PathBuilder(2)
                                // The outer contour runs from (20, 2) left to (4, 2), rounds into
                                // (2, 4), drops to (2, 22), cuts (4, -4) to (6, 18), runs right to
                                // (20, 18), rounds to (22, 16), climbs to (22, 4) and rounds back
                                // to (20, 2).
                                pathBuilder.moveTo(20.0f, 2.0f)
                                pathBuilder.lineTo(4.0f, 2.0f)
                                pathBuilder.curveToRelative(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
                                pathBuilder.verticalLineToRelative(18.0f)
                                pathBuilder.lineToRelative(4.0f, -4.0f)
                                pathBuilder.horizontalLineToRelative(14.0f)
                                pathBuilder.curveToRelative(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
                                pathBuilder.lineTo(22.0f, 4.0f)
                                pathBuilder.curveToRelative(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
                                pathBuilder.close()
                                // The inner contour is the rectangle from (4, 4) to (20, 16), with
                                // a diagonal from (6, 16) down to (4, 18).
                                pathBuilder.moveTo(20.0f, 16.0f)
                                pathBuilder.lineTo(6.0f, 16.0f)
                                pathBuilder.lineToRelative(-2.0f, 2.0f)
                                pathBuilder.lineTo(4.0f, 4.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.verticalLineToRelative(12.0f)
                                pathBuilder.close()
                                ImageVectorBuilder.addPath(builder, pathBuilder.nodes, 0, solidColor)
                                chatIcon = builder.build()
                                FormatHelper.chatBubbleIcon = chatIcon
                            }
                            chatIcon
                        }
                        2 -> {
                            var personIcon = OutlinedIcons.person
                            if (personIcon == null) {
                                val builder = ImageVectorBuilder("Outlined.Person", false)
                                val defaultFillType = VectorDefaults.defaultFillType
                                val solidColor = SolidColor(Colors.black)
                                val pathBuilder = SharedHelpers.pathStartingAt(12.0f, 6.0f)
                                // The first four curves from (12, 6) return to (12, 6) through
                                // (14, 8), (12, 10) and (10, 8).
                                pathBuilder.curveToRelative(1.1f, 0.0f, 2.0f, 0.9f, 2.0f, 2.0f)
                                pathBuilder.reflectiveCurveToRelative(-0.9f, 2.0f, -2.0f, 2.0f)
                                pathBuilder.reflectiveCurveToRelative(-2.0f, -0.9f, -2.0f, -2.0f)
                                pathBuilder.reflectiveCurveToRelative(0.9f, -2.0f, 2.0f, -2.0f)
                                val nodes = pathBuilder.nodes
                                nodes.add(RelativeMoveToNode(0.0f, 10.0f))
                                pathBuilder.curveToRelative(2.7f, 0.0f, 5.8f, 1.29f, 6.0f, 2.0f)
                                pathBuilder.lineTo(6.0f, 18.0f)
                                pathBuilder.curveToRelative(0.23f, -0.72f, 3.31f, -2.0f, 6.0f, -2.0f)
                                nodes.add(RelativeMoveToNode(0.0f, -12.0f))
                                // After the relative moves, the point is (12, 4). This curveTo and
                                // the three reflective curves pass through (8, 8), (12, 12) and
                                // (16, 8) back to (12, 4), a circle of radius 4 around (12, 8).
                                pathBuilder.curveTo(9.79f, 4.0f, 8.0f, 5.79f, 8.0f, 8.0f)
                                pathBuilder.reflectiveCurveToRelative(1.79f, 4.0f, 4.0f, 4.0f)
                                pathBuilder.reflectiveCurveToRelative(4.0f, -1.79f, 4.0f, -4.0f)
                                pathBuilder.reflectiveCurveToRelative(-1.79f, -4.0f, -4.0f, -4.0f)
                                pathBuilder.close()
                                // The last subpath goes from (12, 14) through a curve to (4, 18),
                                // down to (4, 20), right to (20, 20), up to (20, 18) and curves
                                // back to (12, 14).
                                pathBuilder.moveTo(12.0f, 14.0f)
                                pathBuilder.curveToRelative(-2.67f, 0.0f, -8.0f, 1.34f, -8.0f, 4.0f)
                                pathBuilder.verticalLineToRelative(2.0f)
                                pathBuilder.horizontalLineToRelative(16.0f)
                                pathBuilder.verticalLineToRelative(-2.0f)
                                pathBuilder.curveToRelative(0.0f, -2.66f, -5.33f, -4.0f, -8.0f, -4.0f)
                                pathBuilder.close()
                                ImageVectorBuilder.addPath(builder, nodes, 0, solidColor)
                                personIcon = builder.build()
                                OutlinedIcons.person = personIcon
                            }
                            personIcon
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                    val iconModifier = androidx.compose.foundation.layout.d_2.k(innerModifier, 24f)
                    // The destination label doubles as the icon's content description, and the
                    // icon is tinted with the same colour as the label text.
                    IconBox.icon(icon, destination.label, iconModifier, itemColor, composer, 384, 0)
                    // The label style comes from the theme typography local. Only its colour and
                    // weight change with selection.
                    val labelStyle = (composer.consume(ThemeLocal.typography) as ThemeTypography).labelStyle
                    TextComponents.text(destination.label, null, itemColor, 0L, null, fontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelStyle, composer, 0, 0, 65498)
                    // Closes the per-item column node opened inside the loop.
                    composer.end(true)
                }
                // Closes what is still open after the loop, namely the loop group and the row and
                // column nodes, before the restart group can end.
                SharedHelpers.endGroups(composer, false, true, true)
                resultModifier = innerModifier
            }
            // endRestartGroup returns a scope or null. Only a non-null scope gets the block that
            // re-invokes this function with the original changedFlags.
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    NavigationTabs(selectedRoute, navigateTo, resultModifier, nested, changedFlags)
                }
            }
        }

        /**
         * Emits nothing visible. It registers a disposable effect keyed on tag, whose callback is
         * a TextLambda built from the tag and remembered across passes.
         */
        fun TagField(tag: String, parentComposer: Composer, changedFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(1966963131)
            val dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changed(tag)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            // Mask 0xb keeps bits 0, 1 and 3. An unchanged tag contributes 2, giving exactly 2, so
            // the body is skipped when the composer allows it. A changed tag contributes 4, which
            // masks to 0.
            val needsSkip = (dirty and 0xb) == 2 && composer.isSkipping()
            if (needsSkip) {
                composer.skipToGroupEnd()
            } else {
                composer.startReplaceableGroup(-1902449685)
                // The lambda is rebuilt when the tag's slot reads 4 or nothing is stored yet. The
                // effect therefore always receives a lambda built from the current tag.
                val changed = (dirty and 0xe) == 4
                var existingCallback = composer.rememberedValue()
                if (changed || existingCallback == SlotDefaults.empty) {
                    existingCallback = TextLambda(tag, 9)
                    composer.updateRememberedValue(existingCallback)
                }
                val onRemove = existingCallback as Function1<Any?, Any?>
                composer.end(false)
                Effects.disposableEffect(tag, onRemove, composer)
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    TagField(tag, nested, changedFlags)
                }
            }
        }

        /**
         * Allocates a new ScalePair of (1, 1) on every call.
         */
        fun getUnitScale(): ScalePair {
            return ScalePair(1.0f, 1.0f)
        }

        /** Reaction chip showing the emoji and its vote count, with a spoken description for accessibility. */
        fun ReactionChip(emoji: String, count: Int, voted: Boolean, modifier: Modifier?, onClick: (() -> Unit)?, parentComposer: Composer, changedFlags: Int) {
            var composer = parentComposer as ComposerImpl
            composer.startRestartGroup(-1969859194)
            // emoji owns slot 0xe, count owns 0x70 and voted owns 0x380. ORing in 0xc00 fills the
            // modifier slot unconditionally.
            var dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changed(emoji)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x70) == 0) {
                dirty = dirty or if (composer.changed(count)) 32 else 16
            }
            dirty = (if ((changedFlags and 0x380) == 0) dirty or (if (composer.changed(voted)) 256 else 128) else dirty) or 0xc00
            val resultModifier: Modifier?
            val resultOnClick: (() -> Unit)?
            if ((dirty and 0x16db) == 1170 && composer.isSkipping()) {
                composer.skipToGroupEnd()
                resultModifier = modifier
                resultOnClick = onClick
            } else {
                val clickableModifier = EmptyModifier.instance
                val clickCallback = DefaultClickAction(6)
                val appColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                // A voted chip gets the accent colour at 0.15 alpha as background and the full
                // accent as border. Otherwise the surface and outline colours are used.
                val backgroundColor = if (voted) Colors.withAlpha(appColors.accent, 0.15f) else appColors.surface
                val borderColor = if (voted) appColors.accent else appColors.outline

                // Known emoji strings map to fixed descriptions, and two of the keys share one
                // description. Any other string falls back to a template that embeds the emoji
                // itself.
                val emojiDescription = when (emoji) {
                    "\ud83d\udc4d" -> "\u041f\u0430\u043b\u0435\u0446 \u0432\u0432\u0435\u0440\u0445"
                    "\ud83d\udc4e" -> "\u041f\u0430\u043b\u0435\u0446 \u0432\u043d\u0438\u0437"
                    "\u2764\ufe0f" -> "\u0421\u0435\u0440\u0434\u0446\u0435"
                    "\u2764" -> "\u0421\u0435\u0440\u0434\u0446\u0435"
                    "\ud83d\ude02" -> "\u0421\u043c\u0435\u0445"
                    "\ud83d\ude2e" -> "\u0423\u0434\u0438\u0432\u043b\u0435\u043d\u0438\u0435"
                    "\ud83d\ude22" -> "\u0413\u0440\u0443\u0441\u0442\u044c"
                    "\ud83d\udd25" -> "\u041e\u0433\u043e\u043d\u044c"
                    "\ud83c\udf89" -> "\u041f\u0440\u0430\u0437\u0434\u043d\u0438\u043a"
                    "\ud83d\udc4f" -> "\u0410\u043f\u043b\u043e\u0434\u0438\u0441\u043c\u0435\u043d\u0442\u044b"
                    "\ud83d\ude4f" -> "\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d\u043e\u0441\u0442\u044c"
                    else -> "\u0420\u0435\u0430\u043a\u0446\u0438\u044f $emoji"
                }
                // Builds the content description as "description, count word", plus a suffix when
                // voted. The count is appended as a number, not spelled out.
                val contentDesc = buildString {
                    append(emojiDescription)
                    append(", ")
                    append(count)
                    append(' ')
                    // Worked cases for the word choice: 1, 21 and 101 take the first form. 2, 3,
                    // 4, 22 and 104 take the second form. 0, 5 to 20, 25, 111 and 112 take the
                    // third form. A negative count always takes the third, because both remainders
                    // are then negative.
                    val remainder10 = count % 10
                    val remainder100 = count % 100
                    // Russian plural forms of "vote"
                    val votePlural = when {
                        remainder10 == 1 && remainder100 != 11 -> "голос"
                        remainder10 in 2..4 && (remainder100 < 12 || remainder100 >= 15) -> "голоса"
                        else -> "голосов"
                    }
                    append(votePlural)
                    if (voted) {
                        append(" (вы голосовали)")
                    }
                }
                // The same radius of 14 shapes both the clip and the border, so the outline
                // follows the clipped corners.
                val chipRadius = 14f
                val chipUnderlying = clipToShape(clickableModifier, ShapeValue.rounded(chipRadius))
                val filledModifier = androidx.compose.foundation.a_2.b(chipUnderlying, backgroundColor, ShapeDefaults.rectangle)
                val borderModifier = BorderModifiers.withBorder(filledModifier, 1f, borderColor, ShapeValue.rounded(chipRadius))
                composer.startReplaceableGroup(1294076231)
                // The description setter is rebuilt only when the description string differs from
                // the previous pass. A change in emoji, count or voted alters the string and
                // triggers a rebuild.
                val contentDescChanged = composer.changed(contentDesc)
                var existingDescription = composer.rememberedValue()
                if (contentDescChanged || existingDescription == SlotDefaults.empty) {
                    existingDescription = TextLambda(contentDesc, 3)
                    composer.updateRememberedValue(existingDescription)
                }
                val setDescription = existingDescription as Function1<Any?, Any?>
                composer.end(false)
                val semanticsModifier = SemanticsModifiers.semantics(borderModifier, true, setDescription)
                val itemSpacing = 4f
                val padding8 = androidx.compose.foundation.layout.a_2.l(semanticsModifier, 8f, itemSpacing)
                val rowAlignment = Alignments.centerVertically
                // Emoji and count sit in a start-arranged row, centred vertically.
                val rowMeasurePolicy = RowPolicies.measurePolicy(Arrangements.start, rowAlignment, composer, 48)
                val rowJoinedKey = composer.compoundKeyHash
                val rowLocalMap = composer.currentCompositionLocalMap()
                val rowLayoutComposable = ModifierFactory.materialize(composer, padding8)
                val nodeFactory = NodeSetters.nodeFactory
                if (composer.applier !is ApplierHolder) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()

                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }

                ComposeUtils.setNodeValue(composer, rowMeasurePolicy, NodeSetters.setMeasurePolicy)

                ComposeUtils.setNodeValue(composer, rowLocalMap, NodeSetters.setLocalMap)

                val hashSetter2 = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != rowJoinedKey) {
                    KeyHashUpdater.update(rowJoinedKey, composer, rowJoinedKey, hashSetter2)
                }

                ComposeUtils.setNodeValue(composer, rowLayoutComposable, NodeSetters.setModifier)

                val typographyLocal = ThemeLocal.typography
                val emojiStyle = (composer.consume(typographyLocal) as ThemeTypography).bodyStyle
                // Passing dirty and 0xe forwards the emoji's own change bits to the text call,
                // since the emoji is that call's first argument.
                TextComponents.text(emoji, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, emojiStyle, composer, dirty and 0xe, 0, 65534)

                SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.o(itemSpacing))

                // The count uses the accent colour when voted and the muted colour otherwise,
                // matching the border and background choice.
                val countColor = if (voted) appColors.accent else appColors.muted
                val countStyle = (composer.consume(typographyLocal) as ThemeTypography).labelStyle
                TextComponents.text(count.toString(), null, countColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, countStyle, composer, 0, 0, 65530)
                // Closes the chip's row node.
                composer.end(true)
                resultOnClick = clickCallback
                resultModifier = clickableModifier
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    ReactionChip(emoji, count, voted, resultModifier, resultOnClick, nested, changedFlags)
                }
            }
        }

        /** PIN keypad: rows of round digit keys with an empty slot and a delete key in the last row. */
        fun PinKeypad(handlers: PinKeypadHandlers, onDelete: () -> Unit, onBiometric: (() -> Unit)?, parentComposer: Composer, changedFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(-1408876038)
            // handlers owns slot 0xe and onDelete owns 0x70. Both are compared by instance, and
            // 0x180 fills the onBiometric slot unconditionally.
            var dirty = if ((changedFlags and 0xe) == 0) {
                changedFlags or (if (composer.changedInstance(handlers)) 4 else 2)
            } else {
                changedFlags
            }
            dirty = (if ((changedFlags and 0x70) == 0) dirty or (if (composer.changedInstance(onDelete)) 32 else 16) else dirty) or 0x180
            val resultOnBiometric: (() -> Unit)?
            if ((dirty and 0x2db) == 146 && composer.isSkipping()) {
                composer.skipToGroupEnd()
                resultOnBiometric = onBiometric
            } else {
                composer.startReplaceableGroup(-897549535)
                val localAppColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)
                // A 4 by 3 grid. The key string is both the label and the value handed to the
                // handlers. The bottom row holds an empty placeholder, the zero key and the delete
                // key.
                val keyRows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf("", "0", "del")
                )
                val alignmentTop = Alignments.centerHorizontally
                val columnArrangement = Arrangements.start
                // Rows are stacked with 12 units between them and centred horizontally.
                val gapArrangement = ListSpacing(12f)
                val fillModifier = EmptyModifier.instance
                val columnMeasurePolicy = ColumnPolicies.measurePolicy(gapArrangement, alignmentTop, composer, 54)
                val joinedKey = composer.compoundKeyHash
                val currentCompositionLocalMap = composer.currentCompositionLocalMap()
                val layoutComposable = ModifierFactory.materialize(composer, fillModifier)
                val nodeFactory = NodeSetters.nodeFactory
                val isNodeSupported = composer.applier is ApplierHolder
                if (!isNodeSupported) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                ComposeUtils.setNodeValue(composer, columnMeasurePolicy, NodeSetters.setMeasurePolicy)
                ComposeUtils.setNodeValue(composer, currentCompositionLocalMap, NodeSetters.setLocalMap)
                val compositeKeyHashSetter = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != joinedKey) {
                    KeyHashUpdater.update(joinedKey, composer, joinedKey, compositeKeyHashSetter)
                }
                ComposeUtils.setNodeValue(composer, layoutComposable, NodeSetters.setModifier)
                composer.startReplaceableGroup(-1137336355)
                for (row in keyRows) {
                    val rowArrangementStart = Arrangements.start
                    val keyGap = 24f
                    // Keys within a row are 24 units apart and centred vertically.
                    val rowMeasurePolicyInner = RowPolicies.measurePolicy(ListSpacing(keyGap), Alignments.centerVertically, composer, 54)
                    val rowJoinedKey = composer.compoundKeyHash
                    val rowLocalMap = composer.currentCompositionLocalMap()
                    val rowLayoutComposable = ModifierFactory.materialize(composer, fillModifier)
                    val rowNodeFactory = NodeSetters.nodeFactory
                    if (!isNodeSupported) {
                        ComposeUtils.invalidApplier()
                        throw NullPointerException()
                    }
                    composer.startNode()
                    if (composer.inserting) {
                        composer.createNode(rowNodeFactory)
                    } else {
                        composer.useNode()
                    }
                    ComposeUtils.setNodeValue(composer, rowMeasurePolicyInner, NodeSetters.setMeasurePolicy)
                    ComposeUtils.setNodeValue(composer, rowLocalMap, NodeSetters.setLocalMap)
                    val rowHashSetter = NodeSetters.setKeyHash
                    if (composer.inserting || composer.rememberedValue() != rowJoinedKey) {
                        KeyHashUpdater.update(rowJoinedKey, composer, rowJoinedKey, rowHashSetter)
                    }
                    ComposeUtils.setNodeValue(composer, rowLayoutComposable, NodeSetters.setModifier)
                    composer.startReplaceableGroup(-1043209414)
                    for (key in row) {
                        val noop = SlotDefaults.empty
                        val keyAlignment = Alignments.center
                        // Each branch opens a replaceable group with its own key. When a slot
                        // switches kind, its content is replaced rather than reused.
                        when (key) {
                            "del" -> {
                                composer.startReplaceableGroup(2020340931)
                                val deleteSize = androidx.compose.foundation.layout.d_2.k(fillModifier, 72f)
                                // The delete key calls onDelete directly as its click action. No
                                // remembered wrapper is needed because onDelete's identity is
                                // already tracked in the dirty bits.
                                val clickableDelete = androidx.compose.foundation.a_2.f(clipToShape(deleteSize, ShapeValue.circle), false, null, onDelete, 7)
                                val deleteRowLaid = BoxLayouts.measurePolicy(keyAlignment, false)
                                val deleteRowHashV = composer.compoundKeyHash
                                val deleteRowLocalMap = composer.currentCompositionLocalMap()
                                val deleteRowLayout = ModifierFactory.materialize(composer, clickableDelete)
                                val deleteNodeFactory = NodeSetters.nodeFactory
                                if (!isNodeSupported) {
                                    ComposeUtils.invalidApplier()
                                    throw NullPointerException()
                                }
                                composer.startNode()
                                if (composer.inserting) {
                                    composer.createNode(deleteNodeFactory)
                                } else {
                                    composer.useNode()
                                }
                                ComposeUtils.setNodeValue(composer, deleteRowLaid, NodeSetters.setMeasurePolicy)
                                ComposeUtils.setNodeValue(composer, deleteRowLocalMap, NodeSetters.setLocalMap)
                                val deleteRowHashSetter = NodeSetters.setKeyHash
                                if (composer.inserting || composer.rememberedValue() != deleteRowHashV) {
                                    KeyHashUpdater.update(deleteRowHashV, composer, deleteRowHashV, deleteRowHashSetter)
                                }
                                ComposeUtils.setNodeValue(composer, deleteRowLayout, NodeSetters.setModifier)
                                val deleteIcon = AppUtils.deleteIcon()
                                val deleteIconTint = localAppColors.onSurface
                                IconBox.icon(deleteIcon, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", androidx.compose.foundation.layout.d_2.k(fillModifier, keyGap), deleteIconTint, composer, 432, 0)
                                composer.end(true)
                                composer.end(false)
                            }
                            "bio" -> {
                                composer.startReplaceableGroup(2021142932)
                                val bioChip = clipToShape(androidx.compose.foundation.layout.d_2.k(fillModifier, 72f), ShapeValue.circle)
                                composer.startReplaceableGroup(-1043173326)
                                val biometricChanged = (dirty and 0x380) == 256
                                var existingBioHandler = composer.rememberedValue()
                                if (biometricChanged || existingBioHandler == noop) {
                                    existingBioHandler = DeferredAction(0, null)
                                    composer.updateRememberedValue(existingBioHandler)
                                }
                                val bioHandler = existingBioHandler as () -> Unit
                                composer.end(false)
                                val clickableBio = androidx.compose.foundation.a_2.f(bioChip, false, null, bioHandler, 7)
                                val bioBoxPolicy = BoxLayouts.measurePolicy(keyAlignment, false)
                                val bioHashV = composer.compoundKeyHash
                                val bioLocalMap = composer.currentCompositionLocalMap()
                                val bioLayout = ModifierFactory.materialize(composer, clickableBio)
                                val bioNodeFactory = NodeSetters.nodeFactory
                                if (!isNodeSupported) {
                                    ComposeUtils.invalidApplier()
                                    throw NullPointerException()
                                }
                                composer.startNode()
                                if (composer.inserting) {
                                    composer.createNode(bioNodeFactory)
                                } else {
                                    composer.useNode()
                                }
                                ComposeUtils.setNodeValue(composer, bioBoxPolicy, NodeSetters.setMeasurePolicy)
                                ComposeUtils.setNodeValue(composer, bioLocalMap, NodeSetters.setLocalMap)
                                val bioHashSetter = NodeSetters.setKeyHash
                                if (composer.inserting || composer.rememberedValue() != bioHashV) {
                                    KeyHashUpdater.update(bioHashV, composer, bioHashV, bioHashSetter)
                                }
                                ComposeUtils.setNodeValue(composer, bioLayout, NodeSetters.setModifier)
                                val bioIcon = AppUtils.deleteIcon()
                                val bioTint = localAppColors.accent
                                IconBox.icon(bioIcon, "\u0411\u0438\u043e\u043c\u0435\u0442\u0440\u0438\u044f", androidx.compose.foundation.layout.d_2.k(fillModifier, 28f), bioTint, composer, 432, 0)
                                composer.end(true)
                                composer.end(false)
                            }
                            "" -> {
                                // The empty slot emits only a spacer. The last row keeps three
                                // children, so zero stays in the middle column.
                                composer.startReplaceableGroup(-1043209440)
                                SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.k(fillModifier, 72f))
                                composer.end(false)
                            }
                            else -> {
                                composer.startReplaceableGroup(2021960681)
                                val chipSize = androidx.compose.foundation.layout.d_2.k(fillModifier, 72f)
                                val chipShape = ShapeValue.circle
                                // Digit keys are clipped to a circle and filled with the surface
                                // colour. The border uses the same circle shape with
                                // Palette.border.
                                val chipBg = androidx.compose.foundation.a_2.b(clipToShape(chipSize, chipShape), localAppColors.surface, ShapeDefaults.rectangle)
                                val chipBorder = BorderModifiers.withBorder(chipBg, 1f, Palette.border, chipShape)
                                composer.startReplaceableGroup(-1043142679)
                                // The key's press action is rebuilt when handlers' slot reads 4 or
                                // the key string changed. Otherwise the remembered KeyPressAction
                                // built from key and handlers is reused.
                                val keyHandlerInvalidated = ((dirty and 0xe) == 4) or composer.changed(key)
                                var existingHandler = composer.rememberedValue()
                                if (keyHandlerInvalidated || existingHandler == noop) {
                                    existingHandler = KeyPressAction(0, key, handlers)
                                    composer.updateRememberedValue(existingHandler)
                                }
                                val keyHandler = existingHandler as () -> Unit
                                composer.end(false)
                                val clickableButton = androidx.compose.foundation.a_2.f(chipBorder, false, null, keyHandler, 7)
                                val laidOutButton = BoxLayouts.measurePolicy(keyAlignment, false)
                                val digitHashV = composer.compoundKeyHash
                                val digitLocalMap = composer.currentCompositionLocalMap()
                                val digitLayoutModifier = ModifierFactory.materialize(composer, clickableButton)
                                val digitNodeFactory = NodeSetters.nodeFactory
                                if (!isNodeSupported) {
                                    ComposeUtils.invalidApplier()
                                    throw NullPointerException()
                                }
                                composer.startNode()
                                if (composer.inserting) {
                                    composer.createNode(digitNodeFactory)
                                } else {
                                    composer.useNode()
                                }
                                ComposeUtils.setNodeValue(composer, laidOutButton, NodeSetters.setMeasurePolicy)
                                ComposeUtils.setNodeValue(composer, digitLocalMap, NodeSetters.setLocalMap)
                                val digitHashSetter = NodeSetters.setKeyHash
                                if (composer.inserting || composer.rememberedValue() != digitHashV) {
                                    KeyHashUpdater.update(digitHashV, composer, digitHashV, digitHashSetter)
                                }
                                ComposeUtils.setNodeValue(composer, digitLayoutModifier, NodeSetters.setModifier)
                                val digitText = UiSupport.sp(24)
                                val digitWeight = FontWeightValue.regular
                                // Digits are drawn at 24 sp in the regular weight and the
                                // onSurface colour.
                                TextComponents.text(key, null, localAppColors.onSurface, digitText, null, digitWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131026)
                                composer.end(true)
                                composer.end(false)
                            }
                        }
                    }
                    // Closes the per-row key loop group and then the row node.
                    composer.end(false)
                    composer.end(true)
                }
                // Closes the row loop group and then the outer column node.
                composer.end(false)
                composer.end(true)
                resultOnBiometric = null
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    PinKeypad(handlers, onDelete, resultOnBiometric, nested, changedFlags)
                }
            }
        }

        /** Four PIN indicator dots; the first [filledCount] are filled. */
        fun PinDots(filledCount: Int, changedFlags: Int, parentComposer: Composer, modifier: Modifier?) {
            // Unlike the other builders, changedFlags comes second and the modifier last, so
            // callers must pass arguments in this order.
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(-716981129)
            val dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changed(filledCount)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            var innerModifier = modifier
            if ((((if ((changedFlags and 0x70) == 0) dirty or (if (composer.changed(4)) 32 else 16) else dirty) or 0x180) and 0x2db) == 146 && composer.isSkipping()) {
                composer.skipToGroupEnd()
            } else {
                val baseModifier = EmptyModifier.instance
                innerModifier = baseModifier
                composer.startReplaceableGroup(-897549535)
                val localAppColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)
                val spacedBy = Arrangements.start
                val rowMeasurePolicy = RowPolicies.measurePolicy(ListSpacing(16f), Alignments.centerVertically, composer, 54)
                val rowJoinedKey = composer.compoundKeyHash
                val rowLocalMap = composer.currentCompositionLocalMap()
                val rowLayoutComposable = ModifierFactory.materialize(composer, baseModifier)
                val nodeFactory = NodeSetters.nodeFactory
                if (composer.applier !is ApplierHolder) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                ComposeUtils.setNodeValue(composer, rowMeasurePolicy, NodeSetters.setMeasurePolicy)
                ComposeUtils.setNodeValue(composer, rowLocalMap, NodeSetters.setLocalMap)
                val hashSetter = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != rowJoinedKey) {
                    KeyHashUpdater.update(rowJoinedKey, composer, rowJoinedKey, hashSetter)
                }
                ComposeUtils.setNodeValue(composer, rowLayoutComposable, NodeSetters.setModifier)
                composer.startReplaceableGroup(1967143242)
                // Always draws four dots. Dot i is filled when i < filledCount. With filledCount
                // 2, dots 0 and 1 are accent-filled while 2 and 3 show the surface colour with a
                // 2-unit border. A count of 4 or more fills all four, and 0 or less fills none.
                for (index in 0 until 4) {
                    val dotSize = androidx.compose.foundation.layout.d_2.k(baseModifier, 18f)
                    val dotShape = ShapeValue.circle
                    val dotSized = clipToShape(dotSize, dotShape)
                    val rectangleShape = ShapeDefaults.rectangle
                    val dotFill = if (index < filledCount) {
                        androidx.compose.foundation.a_2.b(baseModifier, localAppColors.accent, rectangleShape)
                    } else {
                        BorderModifiers.withBorder(androidx.compose.foundation.a_2.b(baseModifier, localAppColors.surface, rectangleShape), 2f, Palette.border, dotShape)
                    }
                    BoxLayouts.box(dotSized.then(dotFill), composer, 0)
                }
                composer.end(false)
                composer.end(true)
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    PinDots(filledCount, changedFlags, nested, innerModifier)
                }
            }
        }

        /**
         * Has no skip check, so the body runs on every pass that reaches it. The only argument the
         * composer is asked about is onUnlocked, and only when deciding whether to rebuild the
         * effect callback.
         */
        fun AppLockScreen(appLockViewModel: AppLockViewModel, onUnlocked: NavActionHandler?, onBack: NavActionHandler?, parentComposer: Composer, changedFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(1420209513)
            composer.startReplaceableGroup(-897549535)
            val appColors = composer.consume(CompositionLocals.localAppColors) as AppColors
            composer.end(false)
            val uiState = appLockViewModel.state()
            composer.startReplaceableGroup(1527731138)
            // The typed digits live in a string state remembered for as long as this screen stays
            // in composition. It starts empty and uses the structural equality policy.
            var digitsSlot = composer.rememberedValue()
            val skipSlot = SlotDefaults.empty
            if (digitsSlot == skipSlot) {
                digitsSlot = ComposeUtils.mutableStateOf("", EmptySlot.structuralPolicy)
                composer.updateRememberedValue(digitsSlot)
            }
            val digitsState = digitsSlot as MutableState<String>
            composer.end(false)
            val rawMode = uiState.mode
            val isUnlocked = uiState.unlocked
            composer.startReplaceableGroup(1527736915)
            // Rebuild the effect callback when uiState changed or onUnlocked is treated as
            // changed. With changedFlags 0, (0 xor 0x30) = 48 > 32, so the composer is asked. With
            // 0x10 (same), the xor gives 32 and the last test 16 ≠ 32, so nothing is forced. With
            // 0x20 (changed), the last test equals 32 and forces a rebuild without asking.
            val effectStale = composer.changed(uiState) or ((((changedFlags and 0x70) xor 0x30) > 32 && composer.changed(onUnlocked)) || (changedFlags and 0x30) == 32)
            var effectCallback = composer.rememberedValue()
            if (effectStale || effectCallback == skipSlot) {
                effectCallback = LockStateEffect(uiState, onUnlocked, null)
                composer.updateRememberedValue(effectCallback)
            }
            val effectLambda = effectCallback as Function2<Any?, Any?, Any?>
            composer.end(false)
            // The effect is keyed on mode and unlocked, so it restarts only when one of those two
            // changes. The lambda it runs is the one remembered above, built from the uiState of
            // its last rebuild.
            Effects.launchedEffect(rawMode, isUnlocked, effectLambda, composer)
            val lockModeVal = uiState.mode

            // Mode ordinal 0 gives an empty subtitle and an empty hint, and ordinals 1 and 2
            // choose the set-up and confirm texts. A fourth mode would reach the throwing branch.
            val subtitle = when (lockModeVal.ordinal) {
                0 -> ""
                1 -> "Придумайте PIN-код"
                2 -> "Повторите PIN-код"
                else -> throw NoWhenBranchMatchedException()
            }
            val hintText = when (lockModeVal.ordinal) {
                0 -> ""
                1 -> "Введите 4-значный код доступа"
                2 -> "Подтвердите код доступа"
                else -> throw NoWhenBranchMatchedException()
            }
            val outerFill = EmptyModifier.instance
            val fillBg = androidx.compose.foundation.a_2.b(androidx.compose.foundation.layout.d_2.c, appColors.background, ShapeDefaults.rectangle)
            val fillModified = androidx.compose.foundation.layout.a_2.m(fillBg, 24f, 0.0f, 2)
            val centerAlignment = Alignments.centerHorizontally
            // The screen is a single column arranged from the top and centred horizontally. Its
            // children follow in emission order.
            val columnPolicy = ColumnPolicies.measurePolicy(Arrangements.top, centerAlignment, composer, 48)
            val columnJoinedKey = composer.compoundKeyHash
            val columnLocalMap = composer.currentCompositionLocalMap()
            val columnLayoutComposable = ModifierFactory.materialize(composer, fillModified)
            val nodeFactory = NodeSetters.nodeFactory
            val nodeChecked = composer.applier is ApplierHolder
            if (!nodeChecked) {
                ComposeUtils.invalidApplier()
                throw NullPointerException()
            }
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }

            val policySetter = NodeSetters.setMeasurePolicy
            ComposeUtils.setNodeValue(composer, columnPolicy, policySetter)

            val localMapSetter = NodeSetters.setLocalMap
            ComposeUtils.setNodeValue(composer, columnLocalMap, localMapSetter)

            val hashSetter = NodeSetters.setKeyHash
            if (composer.inserting || composer.rememberedValue() != columnJoinedKey) {
                KeyHashUpdater.update(columnJoinedKey, composer, columnJoinedKey, hashSetter)
            }

            val layoutSetter = NodeSetters.setModifier
            ComposeUtils.setNodeValue(composer, columnLayoutComposable, layoutSetter)

            val topPadding = androidx.compose.foundation.layout.a_2.o(androidx.compose.foundation.layout.d_2.c(outerFill, 1.0f), 0.0f, 16f, 0.0f, 0.0f, 13)
            val rowAlignment = Alignments.centerVertically
            // The header row is start-arranged and holds only the icon button.
            val rowPolicy = RowPolicies.measurePolicy(Arrangements.start, rowAlignment, composer, 48)
            val rowJoinedKey = composer.compoundKeyHash
            val rowLocalMap = composer.currentCompositionLocalMap()
            val rowLayoutComposable = ModifierFactory.materialize(composer, topPadding)
            if (!nodeChecked) {
                ComposeUtils.invalidApplier()
                throw NullPointerException()
            }
            composer.startNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            ComposeUtils.setNodeValue(composer, rowPolicy, policySetter)
            ComposeUtils.setNodeValue(composer, rowLocalMap, localMapSetter)
            if (composer.inserting || composer.rememberedValue() != rowJoinedKey) {
                KeyHashUpdater.update(rowJoinedKey, composer, rowJoinedKey, hashSetter)
            }
            ComposeUtils.setNodeValue(composer, rowLayoutComposable, layoutSetter)

            // The click action is built on every pass rather than remembered. It wraps the view
            // model and onBack.
            val screenContentLambda = ScreenContentLambda(appLockViewModel, onBack, 0)
            MaterialWidgets.iconButton(screenContentLambda, null, false, null, null, ComposableLambdaFactory.create(857439378, IconContent(appColors, 0), composer), composer, 196608, 30)
            // Closes the header row node, so the following spacer and texts belong to the column.
            composer.end(true)

            val spacerModifier48 = androidx.compose.foundation.layout.d_2.e(outerFill, 48f)
            SpacerComponents.spacer(composer, spacerModifier48)

            val titleFont = AppFonts.title
            val titleSize = UiSupport.sp(26)
            val centerAlignForText = TextAlignValue(3)
            // Title, hint and error all pass the same TextAlignValue(3). The title additionally
            // uses AppFonts.title at 26 sp in the onSurface colour.
            TextComponents.text(subtitle, null, appColors.onSurface, titleSize, null, null, titleFont, 0L, null, centerAlignForText, 0L, 0, false, 0, 0, null, null, composer, 1575936, 0, 130482)

            // Places an 8 dp spacer and yields the hint's font size.
            val hintSize = InlineHelpers.spacerThenSp(outerFill, 8f, composer, 15)
            val centerAlignForHint = TextAlignValue(3)
            TextComponents.text(hintText, null, appColors.muted, hintSize, null, null, null, 0L, null, centerAlignForHint, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 130546)

            // The error text is optional, so it is wrapped in its own replaceable group. An error
            // appearing or disappearing then does not shift the slots of the dots and keypad that
            // follow.
            composer.startReplaceableGroup(-1711134456)
            val errorMsg = uiState.error
            if (errorMsg != null) {
                val errorSize = InlineHelpers.spacerThenSp(outerFill, 12f, composer, 14)
                TextComponents.text(errorMsg, null, Palette.error, errorSize, null, null, null, 0L, null, TextAlignValue(3), 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 130546)
            }
            composer.end(false)

            val spacerModifier40 = androidx.compose.foundation.layout.d_2.e(outerFill, 40f)
            SpacerComponents.spacer(composer, spacerModifier40)

            // The dots show the length of the typed string, so each digit appended by the keypad
            // fills one more dot. Lengths above four still show all four filled.
            PinDots(digitsState.value.length, 48, composer, null)

            SpacerComponents.spacer(composer, WeightModifiers.weighted(outerFill))

            // A new PinKeypadHandlers is built on every pass. PinKeypad compares it by instance,
            // sees a change each time, and rebuilds its digit key actions.
            val onDigitCallback = PinKeypadHandlers(appLockViewModel, 7, digitsState)

            composer.startReplaceableGroup(-1711107638)
            // The delete callback is remembered once with no keys. It captures digitsState, which
            // is itself remembered, so it keeps pointing at the live digits.
            var onDeleteSlot = composer.rememberedValue()
            if (onDeleteSlot == skipSlot) {
                onDeleteSlot = StateResetCallback(digitsState, 5)
                composer.updateRememberedValue(onDeleteSlot)
            }
            val onDeleteCallback = onDeleteSlot as () -> Unit
            composer.end(false)

            // Flags 48 (0x30) fill PinKeypad's onDelete slot, so that slot is taken from these
            // flags and the composer is not asked about onDelete. The remembered callback is the
            // same instance on every pass.
            PinKeypad(onDigitCallback, onDeleteCallback, null, composer, 48)

            val bottomSpacer = androidx.compose.foundation.layout.d_2.e(outerFill, 32f)
            SpacerComponents.spacer(composer, bottomSpacer)

            // Closes the outer column node opened near the start of the screen.
            composer.end(true)

            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.block = { nested: Composer, _: Int ->
                    AppLockScreen(appLockViewModel, onUnlocked, onBack, nested, changedFlags)
                }
            }
        }

        fun NotificationsButton(onClick: () -> Unit, parentComposer: Composer, changedFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(1987653202)
            val dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changedInstance(onClick)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            // Uses a 0xb mask with a target of 2, the same single-argument skip test as TagField.
            // Here it applies to onClick's instance identity.
            if ((dirty and 0xb) == 2 && composer.isSkipping()) {
                composer.skipToGroupEnd()
            } else {
                val iconFn = MoreIcons.notificationsIcon()
                val iconBackground = Palette.accentBackground
                composer.startReplaceableGroup(-897549535)
                val appColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)
                // Shifting dirty left 12 moves onClick's bits from slot 0xe into SettingsRow's
                // 0xe000 slot, and 0xc00 fills the label slot because the label is a fixed string.
                // defaultFlags 96 (0x20 | 0x40) marks both labelColor and showChevron as
                // defaulted, so the 0L and false passed here are replaced.
                SettingsRow(iconFn, iconBackground, appColors.accent, "\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f", onClick, 0L, false, composer, ((dirty shl 12) and 0xe000) or 0xc00, 96)
            }
            val surroundingScope = composer.endRestartGroup()
            if (surroundingScope != null) {
                surroundingScope.block = { nested: Composer, _: Int ->
                    NotificationsButton(onClick, nested, changedFlags)
                }
            }
        }

        /** Clickable settings row: icon on a rounded tile, a label and an optional trailing chevron. */
        fun SettingsRow(icon: ImageVector, iconBackground: Long, iconTint: Long, label: String, onClick: () -> Unit, labelColor: Long, showChevron: Boolean, parentComposer: Composer, changedFlags: Int, defaultFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(-112058049)

            // Seven parameter slots, each three bits wide: icon 0xe, iconBackground 0x70, iconTint
            // 0x380, label 0x1c00, onClick 0xe000, labelColor 0x70000 and showChevron 0x380000.
            var dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changed(icon)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x70) == 0) {
                dirty = dirty or if (composer.changed(iconBackground)) 32 else 16
            }
            if ((changedFlags and 0x380) == 0) {
                dirty = dirty or if (composer.changed(iconTint)) 256 else 128
            }
            if ((changedFlags and 0x1c00) == 0) {
                dirty = dirty or if (composer.changed(label)) 2048 else 1024
            }
            if ((0xe000 and changedFlags) == 0) {
                dirty = dirty or if (composer.changedInstance(onClick)) 16384 else 8192
            }

            var chipBg = labelColor
            var chevronShown = showChevron
            if ((0x70000 and changedFlags) == 0) {
                // A defaulted labelColor (defaultFlags bit 0x20) is never compared and always
                // contributes 65536. Its incoming value is discarded further down anyway.
                dirty = dirty or if ((defaultFlags and 0x20) == 0 && composer.changed(chipBg)) 131072 else 65536
            }

            // A defaulted chevron fills its slot with 0x180000 unconditionally, so the skip test
            // does not depend on the placeholder value.
            val chevronDefaulted = defaultFlags and 0x40
            if (chevronDefaulted != 0) {
                dirty = dirty or 0x180000
            } else if ((0x380000 and changedFlags) == 0) {
                dirty = dirty or if (composer.changed(chevronShown)) 1048576 else 524288
            }

            // Mask 0x2db6db against 599186 (0x92492) requires the "same" bit in every slot. For
            // example, 2 | 16 | 128 | 1024 | 8192 | 65536 | 0x180000 masks to exactly 0x92492, so
            // the body is skipped.
            if ((0x2db6db and dirty) == 599186 && composer.isSkipping()) {
                composer.skipToGroupEnd()
            } else {
                // Default evaluation is bracketed by startDefaults and endDefaults. If
                // changedFlags bit 0 is set and the composer reports the defaults still valid, the
                // incoming values are used as they are.
                composer.startDefaults()
                if ((changedFlags and 1) != 0 && !composer.isDefaultsInvalid()) {
                    composer.skipToGroupEnd()
                    dirty = if ((defaultFlags and 0x20) != 0) dirty and 0x70000.inv() else dirty
                } else {
                    // A defaulted labelColor resolves to the theme's onSurface colour, and its
                    // dirty slot is cleared so later forwarding does not pass stale bits.
                    if ((defaultFlags and 0x20) != 0) {
                        composer.startReplaceableGroup(-897549535)
                        val defaultColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                        composer.end(false)
                        chipBg = defaultColors.onSurface
                        dirty = dirty and 0x70000.inv()
                    }
                    // A defaulted chevron always resolves to shown.
                    if (chevronDefaulted != 0) {
                        chevronShown = true
                    }
                }

                composer.endDefaults()

                composer.startReplaceableGroup(-897549535)
                val appColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)

                val clickableOuter = EmptyModifier.instance
                // The row is clipped to the card shape from ThemeShapes before its background and
                // click handling are added.
                val shaped = clipToShape(androidx.compose.foundation.layout.d_2.c(clickableOuter, 1.0f), ThemeShapes.card)
                val surfaceColor = appColors.surface
                val rectangleShape = ShapeDefaults.rectangle
                val clickable = androidx.compose.foundation.a_2.f(androidx.compose.foundation.a_2.b(shaped, surfaceColor, rectangleShape), false, null, onClick, 7)
                val horizontalPadding = 16f
                // These two values are reused later. The vertical padding value also goes to the
                // spacer after the icon tile, and the horizontal value goes to the chevron's
                // modifier, so changing them affects both places.
                val verticalPadding = 14f
                val rowPadded = androidx.compose.foundation.layout.a_2.l(clickable, horizontalPadding, verticalPadding)
                val rowAlignment = Alignments.centerVertically
                val rowPolicy = RowPolicies.measurePolicy(Arrangements.start, rowAlignment, composer, 48)

                val rowJoinedKey = composer.compoundKeyHash
                val currentCompositionLocalMap = composer.currentCompositionLocalMap()
                val rowModifier = ModifierFactory.materialize(composer, rowPadded)
                val nodeFactory = NodeSetters.nodeFactory
                val applierCheck = composer.applier is ApplierHolder
                if (!applierCheck) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()

                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }

                val setModifierFn = NodeSetters.setMeasurePolicy
                ComposeUtils.setNodeValue(composer, rowPolicy, setModifierFn)

                val setCompositionLocalMapFn = NodeSetters.setLocalMap
                ComposeUtils.setNodeValue(composer, currentCompositionLocalMap, setCompositionLocalMapFn)

                val setKeyHashFn = NodeSetters.setKeyHash
                if (composer.inserting || composer.rememberedValue() != rowJoinedKey) {
                    KeyHashUpdater.update(rowJoinedKey, composer, rowJoinedKey, setKeyHashFn)
                }

                val setUiFn = NodeSetters.setModifier
                ComposeUtils.setNodeValue(composer, rowModifier, setUiFn)

                // The icon tile uses 36 units with a corner radius of 10 and is filled with
                // iconBackground. A centred box places the icon inside it.
                val paddedBackground = androidx.compose.foundation.layout.d_2.k(clickableOuter, 36f)
                val rounded = clipToShape(paddedBackground, ShapeValue.rounded(10f))
                val bgColored = androidx.compose.foundation.a_2.b(rounded, iconBackground, rectangleShape)
                val centerPolicy = BoxLayouts.measurePolicy(Alignments.center, false)

                val boxKeyHash = composer.compoundKeyHash
                val boxCompositionMap = composer.currentCompositionLocalMap()
                val boxWithBg = ModifierFactory.materialize(composer, bgColored)
                if (!applierCheck) {
                    ComposeUtils.invalidApplier()
                    throw NullPointerException()
                }
                composer.startNode()

                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }

                ComposeUtils.setNodeValue(composer, centerPolicy, setModifierFn)
                ComposeUtils.setNodeValue(composer, boxCompositionMap, setCompositionLocalMapFn)

                if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                    KeyHashUpdater.update(boxKeyHash, composer, boxKeyHash, setKeyHashFn)
                }
                ComposeUtils.setNodeValue(composer, boxWithBg, setUiFn)

                val iconSized = androidx.compose.foundation.layout.d_2.k(clickableOuter, 20f)
                // Passes icon's bits through from slot 0xe, and shifts iconTint's bits left 3 from
                // 0x380 into 0x1c00. For example, an unchanged tint gives 128 shl 3 = 1024.
                IconBox.icon(icon, null, iconSized, iconTint, composer, (dirty and 0xe) or 0x1b0 or ((dirty shl 3) and 0x1c00), 0)

                // Closes the icon tile box, so the spacer and label become siblings of the tile in
                // the row.
                composer.end(true)
                SpacerComponents.spacer(composer, androidx.compose.foundation.layout.d_2.o(verticalPadding))

                val labelSize = UiSupport.sp(15)
                val labelFontWeight = FontWeightValue.regular
                val weightMod = RowWeightModifiers.fillRemaining()
                // Shifting dirty right 9 moves label's 0x1c00 bits into 0xe, and labelColor's
                // 0x70000 bits into 0x380 for the text's colour slot. A changed label gives 2048
                // shr 9 = 4.
                val dirtyShifted = dirty shr 9
                TextComponents.text(label, weightMod, chipBg, labelSize, null, labelFontWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, (dirtyShifted and 0xe) or 0x30c00 or (dirtyShifted and 0x380), 0, 131024)

                // The optional chevron has its own replaceable group, so toggling it does not
                // disturb slots around it.
                composer.startReplaceableGroup(-1384915327)
                if (chevronShown) {
                    val chevronIcon = MoreIcons.trailingIcon()
                    val chevronSized = androidx.compose.foundation.layout.d_2.k(clickableOuter, horizontalPadding)
                    IconBox.icon(chevronIcon, null, chevronSized, appColors.muted, composer, 432, 0)
                }
                composer.end(false)

                // Closes the row node opened for the whole settings row.
                composer.end(true)
            }

            val surroundScope = composer.endRestartGroup()
            if (surroundScope != null) {
                surroundScope.block = { nested: Composer, _: Int ->
                    SettingsRow(icon, iconBackground, iconTint, label, onClick, chipBg, chevronShown, nested, changedFlags, defaultFlags)
                }
            }
        }

        fun RecommendedSection(recommended: String, onSelect: ActionLambda, onDismiss: ActionCallback, parentComposer: Composer, changedFlags: Int) {
            val composer = parentComposer as ComposerImpl
            composer.startRestartGroup(-578576206)
            var dirty = if ((changedFlags and 0xe) == 0) {
                (if (composer.changed(recommended)) 4 else 2) or changedFlags
            } else {
                changedFlags
            }
            if ((changedFlags and 0x70) == 0) {
                dirty = dirty or if (composer.changedInstance(onSelect)) 32 else 16
            }
            if ((changedFlags and 0x380) == 0) {
                dirty = dirty or if (composer.changedInstance(onDismiss)) 256 else 128
            }
            if ((dirty and 0x2db) == 146 && composer.isSkipping()) {
                composer.skipToGroupEnd()
            } else {
                composer.startReplaceableGroup(-897549535)
                val localAppColors = composer.consume(CompositionLocals.localAppColors) as AppColors
                composer.end(false)

                val content = ComposableLambdaFactory.create(-2045351557, RecommendedRow(localAppColors, recommended, onSelect, onDismiss), composer)

                // Shifting dirty right 6 moves onDismiss's bits from 0x380 into slot 0xe, the
                // dialog's first argument. For example, a changed onDismiss gives 256 shr 6 = 4.
                UiSupport.dialog(onDismiss, null, content, composer, ((dirty shr 6) and 0xe) or 0x180, 2)
            }
            val rootHolder = composer.endRestartGroup()
            if (rootHolder != null) {
                rootHolder.block = { nested: Composer, _: Int ->
                    RecommendedSection(recommended, onSelect, onDismiss, nested, changedFlags)
                }
            }
        }

        /** Awaits main-pass pointer events until every change in one event is released. */
        suspend fun collectUntilReady(scope: EntryOwner): EntryList {
            // Each wait covers the main pass only. The loop ends on the first event whose changes
            // are all released.
            var event = scope.awaitEvent(PointerPass.Main)
            while (true) {
                val changes = event.changes
                var allReleased = true
                // An event with no changes passes at once, because the loop never clears
                // allReleased.
                for (index in 0 until changes.size) {
                    if (!EntryChecks.isReleased(changes[index])) {
                        allReleased = false
                        break
                    }
                }
                if (allReleased) {
                    return event
                }
                event = scope.awaitEvent(PointerPass.Main)
            }
        }

        /** Counts consecutive taps within the double-tap timeout and touch slop, then tracks the pointer. */
        suspend fun processTapGesture(scope: EntryOwner, handler: TapHandler, tapState: ViewHolderState, event: EntryList) {
            // Tap counting compares the new down with the last stored change held in tapState,
            // which persists between calls.
            val previousEntry = tapState.lastChange as Entry?
            val currentEntry = event.changes[0]

            if (previousEntry != null) {
                val timeSinceLast = currentEntry.uptime - previousEntry.uptime
                val viewConfig = tapState.viewConfig as ViewConfig
                // The count grows only if the new down comes within the double-tap timeout and
                // within touch slop of the previous one. For example, with a 300 ms timeout, downs
                // at 1000 and 1200 that lie close together raise the count to 2, and a third such
                // down makes it 3. A late or distant down resets the count to 1.
                if (timeSinceLast < viewConfig.doubleTapTimeout()) {
                    // The slop is looked up with the previous entry's pointer type, not the
                    // current one.
                    val slop = ThresholdHelper.touchSlop(viewConfig, previousEntry.type)
                    val displacement = DistanceUtils.minus(previousEntry.position, currentEntry.position)
                    if (DistanceUtils.distance(displacement) < slop) {
                        tapState.tapCount++
                    } else {
                        tapState.tapCount = 1
                    }
                } else {
                    tapState.tapCount = 1
                }
            } else {
                tapState.tapCount = 1
            }

            // The current change is stored before onDown is asked. A rejected down still serves as
            // the reference for the next tap.
            tapState.lastChange = currentEntry

            val latestEntry = event.changes[0]
            // A count of 1 is a single tap and 2 is a double tap; every count above 2 maps to
            // multiTap.
            val gestureType = when (tapState.tapCount) {
                1 -> TapKinds.singleTap
                2 -> TapKinds.doubleTap
                else -> TapKinds.multiTap
            }

            // If onDown returns false, the gesture stops here, with no tracking and no onFinish
            // call.
            if (!handler.onDown(latestEntry.position, gestureType)) {
                return
            }

            val onSwipeAction = EntryDelegate(handler, 20, gestureType)
            // trackPointer follows the same pointer id and reports through the EntryDelegate built
            // from the handler and gesture kind.
            val consumed = ThresholdHelper.trackPointer(scope, latestEntry.id, onSwipeAction)

            if (consumed) {
                // When tracking reports true, every change in the current event that passes
                // hasChanged is consumed. Other handlers then see those changes as already used.
                val entries = scope.inputNode.currentEvent.changes
                for (i in 0 until entries.size) {
                    val entry = entries[i]
                    if (EntryChecks.hasChanged(entry)) {
                        entry.consume()
                    }
                }
            }

            // onFinish runs after any successful onDown, whether or not tracking consumed.
            // Cancellation skips it, since nothing here catches it.
            handler.onFinish()
        }

        suspend fun pollUntilCancelled(scope: EntryOwner, handler: PressHandler, event: EntryList) {
            try {
                // first() throws NoSuchElementException on an empty change list, so callers must
                // pass an event with at least one change.
                val latestEntry = event.changes.first()
                // A null from awaitUp ends the call without any handler callback.
                val hit = ThresholdHelper.awaitUp(latestEntry.id, scope) ?: return

                val target = hit.position
                val maxDistance = ThresholdHelper.touchSlop(scope.viewConfig(), latestEntry.type)
                val displacement = DistanceUtils.minus(latestEntry.position, target)
                // A release at or beyond touch slop from the original down is not a press, and
                // nothing is reported. NaN distances also fail this test, because the comparison
                // is negated.
                if (!(DistanceUtils.distance(displacement) < maxDistance)) {
                    return
                }

                handler.onPress(target)

                // The press callback is tracked on the released hit's id. True leads to consuming
                // the changed entries and onRelease; false leads to onCancel.
                val onPoll = PressCallback(handler, 1)
                val consumed = ThresholdHelper.trackPointer(scope, hit.id, onPoll)
                if (consumed) {
                    val changes = scope.inputNode.currentEvent.changes
                    for (index in 0 until changes.size) {
                        val change = changes[index]
                        if (EntryChecks.hasChanged(change)) {
                            change.consume()
                        }
                    }
                    handler.onRelease()
                } else {
                    handler.onCancel()
                }
            } catch (e: CancellationException) {
                handler.onCancel()
                throw e
            }
        }

        /**
         * require throws IllegalArgumentException unless both values are positive. The message
         * names both when they differ, so size 5 with step 0 mentions both. When they are equal it
         * names only size, so size 0 with step 0 gives "size 0 must be greater than zero.".
         */
        fun requireSizeAndStep(size: Int, step: Int) {
            val valid = size > 0 && step > 0
            require(valid) {
                if (size != step) {
                    "Both size $size and step $step must be greater than zero."
                } else {
                    "size $size must be greater than zero."
                }
            }
        }

        fun sameValue(first: Int, second: Int): Boolean {
            return first == second
        }

        /**
         * Every circular or rounded clip in this class goes through this helper, with the shape
         * and true passed together.
         */
        fun clipToShape(modifier: Modifier, shape: Shape): Modifier {
            return androidx.compose.ui.graphics.a_2.b(modifier, 0.0f, 0.0f, 0.0f, 0.0f, shape, true, 124927)
        }

        fun withClip(modifier: Modifier): Modifier {
            return androidx.compose.ui.graphics.a_2.b(modifier, 0.0f, 0.0f, 0.0f, 0.0f, null, true, 126975)
        }

        /**
         * withContext moves the ImageLoadTask onto Dispatchers.IO and suspends the caller until it
         * returns. Cancelling the caller also cancels the load.
         */
        suspend fun loadImageBytes(width: Int, height: Int, request: ImageRequest, context: Context, uri: Uri): Any? {
            return withContext(Dispatchers.IO, ImageLoadTask(width, height, request, context, uri, null))
        }

        /**
         * Wraps a throwable so it can travel as a plain value. throwIfFailure unwraps and rethrows
         * it.
         */
        fun toFailure(exception: Throwable): FailureResult {
            return FailureResult(exception)
        }

        fun joinWithSeparator(separator: String, list: List<Any?>): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("")
            var count = 0
            // The separator is written only before the second and later items. An empty list gives
            // an empty string, and a one-item list gives just that item.
            for (item in list) {
                count++
                if (count > 1) {
                    stringBuilder.append(separator)
                }
                // Character sequences and chars are appended directly; everything else goes
                // through toString, which renders null as "null". For example, [1, 'a', "b"] with
                // ", " becomes "1, a, b".
                when (item) {
                    is CharSequence -> stringBuilder.append(item)
                    is Char -> stringBuilder.append(item)
                    else -> stringBuilder.append(item.toString())
                }
            }
            stringBuilder.append("")
            return stringBuilder.toString()
        }

        fun indexOfOrCached(index: Int, items: KeyedItems, key: Any?): Int {
            // A null key or an empty collection leaves index as it is.
            if (key != null && items.itemCount() != 0) {
                // Checks the given position first, so the search runs only on a miss. Index 3
                // whose key still matches is returned without any lookup.
                if (index < items.itemCount() && key == items.keyAt(index)) {
                    return index
                }
                // If the key has moved, its new position wins. If it is gone (-1), the original
                // index is returned even when it is now past the end.
                val foundIndex = items.indexOf(key)
                if (foundIndex != -1) {
                    return foundIndex
                }
            }
            return index
        }

        fun getImageMimeType(filename: String): String {
            // Only the text after the last dot counts, lowercased. "photo.PNG" yields "png",
            // "a.tar.gz" yields "gz", and a name with no dot yields "".
            val extension = filename.substringAfterLast('.', "").lowercase()
            // Anything not listed, including an empty extension, maps to image/jpeg.
            return when (extension) {
                "png" -> "image/png"
                "gif" -> "image/gif"
                "webp" -> "image/webp"
                "heic", "heif" -> "image/jpeg"
                else -> "image/jpeg"
            }
        }

        fun getAudioMimeType(filename: String): String {
            // Uses the same extension rule as getImageMimeType. "voice.OPUS" becomes audio/ogg,
            // and unknown or missing extensions map to audio/mp4.
            val extension = filename.substringAfterLast('.', "").lowercase()
            return when (extension) {
                "ogg", "opus" -> "audio/ogg"
                "mp3" -> "audio/mpeg"
                "webm" -> "audio/webm"
                else -> "audio/mp4"
            }
        }
    }

    /**
     * Declared without a body; each concrete subclass supplies the implementation. The companion's
     * static helpers never call it.
     */
    abstract fun wrapFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun putNext(waiter: FutureWaiter, next: FutureWaiter?)

    abstract fun putThread(waiter: FutureWaiter, thread: Thread?)

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    /**
     * Takes a future, an expected listener and an update listener, and returns a Boolean. Each
     * subclass defines how the swap is done.
     */
    abstract fun casListeners(future: ResolvableFuture, expect: FutureListener?, update: FutureListener?): Boolean

    /**
     * Same shape as casListeners, but for the future's value, which may be null on either side.
     */
    abstract fun casValue(future: ResolvableFuture, expect: Any?, update: Any?): Boolean

    /**
     * Same shape as casListeners, but for the head of the future's waiter chain.
     */
    abstract fun casWaiters(future: ResolvableFuture, expect: FutureWaiter?, update: FutureWaiter?): Boolean
}
