/*
 * Innermost coordinator of a LayoutNode. It measures the node's children through the node's
 * measure policy and answers intrinsic queries through its intrinsics policy. It hit-tests
 * children from the top of the z-order down, draws them from the bottom up, and places itself. A
 * RootCoordinator delegate exists from construction when the node has a lookahead root, or is
 * created later by ensureDelegate. When the delegate exists, placement can use its
 * lookaheadPosition and alignment-line lookups are forwarded to it. childSet is the tail modifier
 * node that getCoordinator returns.
 */
package ui.layout

import app.ui.units.MeasureConstraints
import ui.geometry.OffsetChecks
import ui.graphics.ColorDefaults
import ui.graphics.MessageReadAction
import ui.graphics.ShapeDefaults
import ui.graphics.layer.ActionCallback
import ui.measure.AlignmentKey
import ui.measure.PlaceableItem
import ui.modifier.ModifierNodeBase

/**
 * Coordinator that measures, places, draws and hit-tests the children of a [LayoutNode]
 * through the node's own measure policy.
 */
internal class RootLayoutNode(
    layoutNode: LayoutNode,
) : LayoutNodeBase(layoutNode) {

    /**
     * Node returned as this coordinator's tail.
     */
    val childSet = ChildSet()

    /**
     * placeAndDraw and placeWithBlock dereference this with !! whenever useLookaheadPosition is
     * true, so it must already be set by then.
     */
    private var delegate: NodeCoordinator? = null

    init {
        // The tail starts with aggregateChildKindSet at 0 and is pointed back at this coordinator,
        // so getCoordinator returns a node already tied to it.
        childSet.aggregateChildKindSet = 0
        childSet.updateCoordinator(this)
        delegate = if (layoutNode.lookaheadRoot != null) {
            RootCoordinator(this)
        }
        else {
            null
        }
    }

    /**
     * Creates the delegate only once, keeping any delegate already made in init.
     */
    override fun ensureDelegate() {
        if (delegate == null) {
            delegate = RootCoordinator(this)
        }
    }

    override fun getDelegate(): NodeCoordinator? {
        return delegate
    }

    override fun getCoordinator(): ModifierNodeBase {
        return childSet
    }

    override fun measure(constraints: MeasureConstraints): PlaceableItem {
        updateConstraints(constraints)

        // Reset how each child is measured by its parent before the measure policy runs.
        val children = layoutNode.childrenVector()
        val childCount = children.size
        if (childCount > 0) {
            val content = children.content
            var index = 0
            // The do-while is reached only when childCount > 0, so content[0] always exists.
            do {
                (content[index] as LayoutNode).layoutDelegate.measurePassDelegate.measuredByParent = 3
            } while (++index < childCount)
        }

        // The policy's result is stored before onMeasured runs, and the coordinator itself is
        // returned as the placeable.
        setMeasureResult(
            with(layoutNode.measurePolicy) {
                measure(layoutNode.childMeasurables(), constraints)
            }
        )
        onMeasured()
        return this
    }

    /**
     * The measure policy is taken from the intrinsics policy and run on that policy's node's inner
     * coordinator with that node's child measurables. The cast throws if the inner coordinator is
     * not a LayoutNodeBase.
     */
    override fun measureMinIntrinsicWidth(height: Int): Int {
        val intrinsicsPolicy = layoutNode.intrinsicsPolicy()
        val measurePolicy = intrinsicsPolicy.measurePolicy()
        val node = intrinsicsPolicy.layoutNode as LayoutNode
        return with(measurePolicy) {
            (node.nodes.innerCoordinator as LayoutNodeBase).minIntrinsicWidth(node.childMeasurables(), height)
        }
    }

    /**
     * Same route as the minimum-width query, giving a minimum height for a width.
     */
    override fun measureMinIntrinsicHeight(width: Int): Int {
        val intrinsicsPolicy = layoutNode.intrinsicsPolicy()
        val measurePolicy = intrinsicsPolicy.measurePolicy()
        val node = intrinsicsPolicy.layoutNode as LayoutNode
        return with(measurePolicy) {
            (node.nodes.innerCoordinator as LayoutNodeBase).minIntrinsicHeight(node.childMeasurables(), width)
        }
    }

    /**
     * Same route, giving a maximum width for a height.
     */
    override fun measureMaxIntrinsicWidth(height: Int): Int {
        val intrinsicsPolicy = layoutNode.intrinsicsPolicy()
        val measurePolicy = intrinsicsPolicy.measurePolicy()
        val node = intrinsicsPolicy.layoutNode as LayoutNode
        return with(measurePolicy) {
            (node.nodes.innerCoordinator as LayoutNodeBase).maxIntrinsicWidth(node.childMeasurables(), height)
        }
    }

    /**
     * Same route, giving a maximum height for a width.
     */
    override fun measureMaxIntrinsicHeight(width: Int): Int {
        val intrinsicsPolicy = layoutNode.intrinsicsPolicy()
        val measurePolicy = intrinsicsPolicy.measurePolicy()
        val node = intrinsicsPolicy.layoutNode as LayoutNode
        return with(measurePolicy) {
            (node.nodes.innerCoordinator as LayoutNodeBase).maxIntrinsicHeight(node.childMeasurables(), width)
        }
    }

    override fun hitTestChildren(
        hitTestResult: DataValueResult,
        pointerPosition: Long,
        hitTest: MessageEditAction,
        isTouch: Boolean,
        isInLayer: Boolean
    ) {
        // inLayer is cleared below when children are reached only through the touch-target
        // fallback.
        var inLayer = isInLayer
        var shouldHitTestChildren = false
        // Children are tested when the pointer position is finite and any of these holds: there is
        // no layer, the coordinator doesn't clip, or the layer contains the pointer.
        if (hitTestResult.canHitTestChildren(layoutNode)) {
            if (OffsetChecks.isFinite(pointerPosition)) {
                val currentLayer = layer
                if (currentLayer == null || !isClipping || currentLayer.isInLayer(pointerPosition)) {
                    shouldHitTestChildren = true
                }
            }
            // A touch that fails the bounds check still reaches children if touchTargetDistance
            // for touchTargetSize is neither infinite nor NaN; such hits are passed down as not in
            // a layer.
            if (!shouldHitTestChildren && isTouch) {
                val distance = touchTargetDistance(pointerPosition, touchTargetSize())
                if (!distance.isInfinite() && !distance.isNaN()) {
                    inLayer = false
                    shouldHitTestChildren = true
                }
            }
        }

        if (shouldHitTestChildren) {
            // The caller's hitDepth is saved here and restored after the loop, so changes made for
            // sibling sharing don't leak out.
            val count = hitTest.hitDepth
            val children = layoutNode.zSortedChildren()
            val childCount = children.size
            if (childCount > 0) {
                val content = children.content
                // Walks from the last z-sorted child to the first, so the topmost child is tested
                // before the ones beneath it.
                var index = childCount - 1
                do {
                    val child = content[index] as LayoutNode
                    if (child.isPlaced()) {
                        hitTestResult.hitTestChild(child, pointerPosition, hitTest, isTouch, inLayer)
                        // High 32 bits hold the hit distance, low 32 bits whether the hit was in a layer.
                        val nearestHit = hitTest.nearestHitDistance()
                        // Example: a high word holding the bits of -1.0f with a low word of 1
                        // meets the condition. It stops the loop unless sharesWithSiblings is set;
                        // in that case hitDepth becomes hitCount - 1 and lower siblings are still
                        // tested. A high word of 0.5f does not meet the condition, and the loop
                        // goes on.
                        if (Float.fromBits((nearestHit shr 32).toInt()) < 0.0f &&
                            (nearestHit and 0xffffffffL).toInt() != 0
                        ) {
                            if (!hitTest.sharesWithSiblings) {
                                break
                            }
                            hitTest.hitDepth = hitTest.hitCount - 1
                        }
                    }
                } while (--index >= 0)
            }
            hitTest.hitDepth = count
        }
    }

    /**
     * Placed children are drawn in ascending z order, so later ones paint over earlier ones. The
     * node's border is drawn last, only when the owner's showLayoutBounds is on.
     */
    override fun drawChildren(canvas: MessageReadAction, drawScope: ActionCallback) {
        val layoutDebug = LayoutNodeOwners.requireOwner(layoutNode)
        val children = layoutNode.zSortedChildren()
        val childCount = children.size
        if (childCount > 0) {
            val content = children.content
            var index = 0
            do {
                val child = content[index] as LayoutNode
                if (child.isPlaced()) {
                    child.draw(canvas, drawScope)
                }
            } while (++index < childCount)
        }
        if (layoutDebug.showLayoutBounds) {
            drawBorder(
                canvas,
                debugBoundsPaint
            )
        }
    }

    /**
     * With useLookaheadPosition set, the requested position is ignored and the delegate's
     * lookaheadPosition is used. This layer block goes in placeSelf's fourth argument, while
     * placeWithBlock passes its block in the third.
     */
    override fun placeAndDraw(
        position: Long,
        zIndex: Float,
        layerBlock: ActionCallback?
    ) {
        if (useLookaheadPosition) {
            placeSelf(
                delegate!!.lookaheadPosition,
                zIndex,
                null,
                layerBlock
            )
        }
        else {
            placeSelf(
                position,
                zIndex,
                null,
                layerBlock
            )
        }
        // Shallow placement skips both onPlaced and the notifyPlaced call on the measure-pass
        // delegate.
        if (!isShallowPlacing) {
            onPlaced()
            layoutNode.layoutDelegate.measurePassDelegate.notifyPlaced()
        }
    }

    /**
     * Same as placeAndDraw, except that a function-typed layer block is passed and the other block
     * argument is null.
     */
    override fun placeWithBlock(
        position: Long,
        zIndex: Float,
        layerBlock: Function1<Any?, Unit>?
    ) {
        if (useLookaheadPosition) {
            placeSelf(
                delegate!!.lookaheadPosition,
                zIndex,
                layerBlock,
                null
            )
        }
        else {
            placeSelf(
                position,
                zIndex,
                layerBlock,
                null
            )
        }
        if (!isShallowPlacing) {
            onPlaced()
            layoutNode.layoutDelegate.measurePassDelegate.notifyPlaced()
        }
    }

    override fun getAlignmentLine(alignmentLine: AlignmentKey): Int {
        val coordinator = delegate
        return if (coordinator != null) {
            coordinator.getAlignmentLine(alignmentLine)
        } else {
            // Without a delegate the children are laid out to compute the alignment line here.
            val layoutDelegate = layoutNode.layoutDelegate.measurePassDelegate
            val queryingAlignment = layoutDelegate.duringAlignmentQuery
            val alignmentLinesOwner = layoutDelegate.alignmentLines

            // Outside an alignment query, records who used the alignment lines. While layoutState
            // is 1, usage is marked for modifier measurement; if the parent's measurement also
            // used the lines, layout is flagged pending for alignment. In any other state, usage
            // is marked for modifier layout.
            if (!queryingAlignment) {
                val measureAndLayoutDelegate = layoutDelegate.nodeLayoutDelegate
                if (measureAndLayoutDelegate.layoutState == 1) {
                    alignmentLinesOwner.usedByModifierMeasurement = true
                    if (alignmentLinesOwner.usedDuringParentMeasurement) {
                        measureAndLayoutDelegate.layoutPending = true
                        measureAndLayoutDelegate.layoutPendingForAlignment = true
                    }
                }
                else {
                    alignmentLinesOwner.usedByModifierLayout = true
                }
            }
            // placingForAlignment is true only while layoutChildren runs, so only that layout pass
            // sees it set.
            layoutDelegate.innerCoordinator().placingForAlignment = true

            layoutDelegate.layoutChildren()

            layoutDelegate.innerCoordinator().placingForAlignment = false

            // A line that no child provided has no entry, so the lookup yields null and the method
            // returns Int.MIN_VALUE.
            alignmentLinesOwner.values[alignmentLine] as Int? ?: Int.MIN_VALUE
        }
    }

    private companion object {
        /**
         * The paint is built once in the companion and shared by every instance: debug-bounds
         * colour, stroke width 1.0f and style 1.
         */
        private val debugBoundsPaint = ShapeDefaults.newPaint().apply {
            setColor(ColorDefaults.debugBounds)
            setStrokeWidth(1.0f)
            setStyle(1)
        }
    }
}
