/*
 * Adapts a RootFrame to F.Q. It turns page and page offset into one scroll value, reads viewport
 * sizes from the layout info, and hands scrolling to RootFrame.scrollToPage.
 */
package app.lazylist;

import E0.L_2;

import F.Q;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import z.X_2;

public final class LazyListScrollHelper implements Q {
    public final RootFrame owner;
    public final boolean reverse;

    public LazyListScrollHelper(RootFrame owner, boolean reverse) {
        this.owner = owner;
        this.reverse = reverse;
    }

    @Override
    public final int a() {
        long half;
        RootFrame state = this.owner;
        if (state.layoutInfo().orientation == X_2.Vertical) {
            L_2 measureResult = state.layoutInfo().measureResult;
            // a7.d_2.c packs width and height into one long. Vertical orientation keeps the low 32
            // bits and any other orientation keeps the high 32 bits.
            half = a7.d_2.c(measureResult.getWidth(), measureResult.getHeight()) & 0xFFFFFFFFL;
        } else {
            L_2 measureResult = state.layoutInfo().measureResult;
            half = a7.d_2.c(measureResult.getWidth(), measureResult.getHeight()) >> 32;
        }
        return (int) half;
    }

    @Override
    public final float b() {
        RootFrame state = this.owner;
        int index = state.scrollPosition.page.j();
        int offset = state.scrollPosition.pageOffset.j();
        // Each page counts as 500 units: page 3 with offset 40 gives 1540.
        return (float) (offset + index * 500);
    }

    @Override
    public final int c() {
        RootFrame state = this.owner;
        // Viewport length is end minus start: start -10 and end 790 give 800.
        return -state.layoutInfo().viewportStartOffset + state.layoutInfo().viewportEndOffset;
    }

    @Override
    public final float d() {
        RootFrame state = this.owner;
        int index = state.scrollPosition.page.j();
        int offset = state.scrollPosition.pageOffset.j();
        float total = (float) (offset + index * 500);
        // Adds 100 to b's value while forward scrolling is possible, so the maximum stays ahead of
        // the current value.
        return this.owner.canScrollForward() ? total + 100.0f : total;
    }

    @Override
    public final Object e(int index, Continuation continuation) {
        Object result = RootFrame.scrollToPage(this.owner, index, continuation);
        // The suspension marker is passed through so the caller suspends; otherwise Unit is
        // returned.
        return result == n6.a_2.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    @Override
    public final N0.b_2 f() {
        // Reverse gives the pair (-1, 1); otherwise the pair is (1, -1).
        return this.reverse ? new N0.b_2(-1, 1) : new N0.b_2(1, -1);
    }
}
