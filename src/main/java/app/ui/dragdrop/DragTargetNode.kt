/*
 * Routes drag events through linked drop targets. Each node forwards to the target it currently
 * hovers or to its sibling. On every move it rechecks which target is under the pointer and sends
 * entered and exited calls when that changes. Both links are cleared on detach. hitTestDrag,
 * entered and ended each go to only one of the two links, while exited reaches both and then
 * forgets hovered.
 */
package app.ui.dragdrop

import C.m0_2
import G0.f_2
import G0.m_2
import G0.t0_2
import W6.o_2
import a7.l_2
import android.view.DragEvent
import i0.p_2
import kotlin.jvm.internal.Ref
import app.chat.ui3.Z_2

class DragTargetNode :
    p_2(),
    t0_2,
    m_2 {

    var sibling: DragTargetNode? = null

    var hovered: DragTargetNode? = null

    override fun i(): Any = DragTargetTraverseKey

    override fun onDetach() {
        hovered = null
        sibling = null
    }

    /**
     * Prefers hovered. The sibling is consulted only when nothing is hovered, and the result is
     * false if neither is set.
     */
    fun hitTestDrag(event: o_2): Boolean {
        return if (hovered == null) {
            sibling?.hitTestDrag(event) ?: false
        } else {
            hovered!!.hitTestDrag(event)
        }
    }

    fun dispatchDragEntered(event: o_2) {
        // Entered prefers sibling whenever one is set, which is the reverse of hitTestDrag.
        if (sibling == null) {
            hovered?.dispatchDragEntered(event)
        } else {
            sibling?.dispatchDragEntered(event)
        }
    }

    fun dispatchDragExited(event: o_2) {
        // Both links get the exit. Clearing hovered means the next move starts with no previous
        // target.
        sibling?.dispatchDragExited(event)
        hovered?.dispatchDragExited(event)
        hovered = null
    }

    fun dispatchDragMoved(event: o_2) {
        val previousTarget = hovered
        // The previous target is kept only while l_2.h accepts it for the x and y of the platform
        // DragEvent carried in event.o.
        var currentTarget = if (
            previousTarget != null &&
            (event.o as DragEvent).let { dragEvent -> l_2.h(previousTarget, Z_2.e(dragEvent.x, dragEvent.y)) }
        ) {
            previousTarget
        } else {
            null
        }

        // Look for a descendant target under the pointer when the current one no longer contains it
        if (currentTarget == null && node.isAttached) {
            // The traversal callback writes any match into result. If nothing matches, element
            // stays null and no target is hovered.
            val result = Ref.ObjectRef<DragTargetNode?>()
            f_2.x(this, m0_2(result, this, event, 17))
            currentTarget = result.element
        }

        // Four transitions are handled. When a target is gained, it is entered and moved, and the
        // sibling exits. When the target is lost, the sibling enters and moves, and the old target
        // exits. When targets switch, the new one is entered before the old exits. When nothing
        // changes, only a move is sent.
        if (currentTarget != null && previousTarget == null) {
            currentTarget.dispatchDragEntered(event)
            currentTarget.dispatchDragMoved(event)
            sibling?.dispatchDragExited(event)
        } else if (currentTarget == null && previousTarget != null) {
            sibling?.dispatchDragEntered(event)
            sibling?.dispatchDragMoved(event)
            previousTarget.dispatchDragExited(event)
        } else if (currentTarget != previousTarget) {
            if (currentTarget != null) {
                currentTarget.dispatchDragEntered(event)
                currentTarget.dispatchDragMoved(event)
            }
            previousTarget?.dispatchDragExited(event)
        } else if (currentTarget != null) {
            currentTarget.dispatchDragMoved(event)
        } else {
            sibling?.dispatchDragMoved(event)
        }

        // Stored last, so every comparison above uses the target from the previous move.
        hovered = currentTarget
    }

    fun dispatchDragEnded(event: o_2) {
        // Ended follows the same preference as entered: sibling first, otherwise hovered.
        if (sibling == null) {
            hovered?.dispatchDragEnded(event)
        } else {
            sibling?.dispatchDragEnded(event)
        }
    }
}
