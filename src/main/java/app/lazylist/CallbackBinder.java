/*
 * Stores a G0.G_2 node passed to c on the target. Kind 0 sets a RootFrame's remeasurement, and any
 * other kind sets E.B_2's h.
 */
package app.lazylist;

import z.t0_2;

public final class CallbackBinder implements i0.o_2 {
    public final int kind;
    public final t0_2 target;

    public CallbackBinder(t0_2 target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void c(G0.G_2 node) {
        int kind = this.kind;
        if (kind == 0) {
            ((RootFrame) this.target).remeasurement = node;
        } else {
            ((E.B_2) this.target).h = node;
        }
    }
}
