/*
 * Coordinator that routes measurement and intrinsic queries through a wrapper's layout modifier
 * node. Each query passes the delegate of the wrapped inner coordinator as the measurable. measure
 * records the constraints, applies the modifier's result to this coordinator and returns itself as
 * the placeable. Alignment lines are calculated by AlignmentSupport and cached per key.
 */
package ui.layout

import app.ui.units.MeasureConstraints
import ui.measure.AlignmentKey
import ui.measure.PlaceableItem

internal class LookaheadWrapper(
    val wrapper: LayoutNodeWrapper
) : NodeCoordinator(wrapper) {

    override fun measure(constraints: MeasureConstraints): PlaceableItem {
        updateConstraints(constraints)
        // Both the wrapped coordinator and its delegate must be non-null here, or the !!
        // assertions throw.
        val measureResult = with(wrapper.layoutModifierNode) {
            measure(
                wrapper.wrappedCoordinator!!.getDelegate()!!,
                constraints
            )
        }
        NodeCoordinator.applyMeasureResult(this, measureResult)
        return this
    }

    /**
     * The intrinsic queries take the same route as measure, but nothing is stored on this
     * coordinator.
     */
    override fun measureMinIntrinsicWidth(height: Int): Int {
        return with(wrapper.layoutModifierNode) {
            minIntrinsicWidth(
                wrapper.wrappedCoordinator!!.getDelegate()!!,
                height
            )
        }
    }

    override fun measureMinIntrinsicHeight(width: Int): Int {
        return with(wrapper.layoutModifierNode) {
            minIntrinsicHeight(
                wrapper.wrappedCoordinator!!.getDelegate()!!,
                width
            )
        }
    }

    override fun measureMaxIntrinsicWidth(height: Int): Int {
        return with(wrapper.layoutModifierNode) {
            maxIntrinsicWidth(
                wrapper.wrappedCoordinator!!.getDelegate()!!,
                height
            )
        }
    }

    override fun measureMaxIntrinsicHeight(width: Int): Int {
        return with(wrapper.layoutModifierNode) {
            maxIntrinsicHeight(
                wrapper.wrappedCoordinator!!.getDelegate()!!,
                width
            )
        }
    }

    override fun getAlignmentLine(alignmentLine: AlignmentKey): Int {
        val position = AlignmentSupport.calculateAlignmentLine(this, alignmentLine)
        // Every lookup recomputes the value and overwrites any earlier cache entry for this key.
        cachedAlignmentLines[alignmentLine] = position
        return position
    }
}
