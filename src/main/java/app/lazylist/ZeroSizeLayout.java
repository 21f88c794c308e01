/*
 * Measure result with no size: width and height are always 0, a returns the shared j6.u_2.o map
 * and b does nothing. kind is stored, but no result depends on it.
 */
package app.lazylist;

import E0.L_2;

import java.util.Map;

public final class ZeroSizeLayout implements L_2 {
    public final int kind;

    public ZeroSizeLayout(int kind) {
        this.kind = kind;
    }

    @Override
    public final int getWidth() {
        int kind = this.kind;
        return 0;
    }

    @Override
    public final int getHeight() {
        int kind = this.kind;
        return 0;
    }

    @Override
    public final Map a() {
        int kind = this.kind;
        return j6.u_2.o;
    }

    @Override
    public final void b() {
        int kind = this.kind;
    }

    private final void release() {
    }

    private final void reset() {
    }
}
