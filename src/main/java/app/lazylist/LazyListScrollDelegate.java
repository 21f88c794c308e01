/*
 * Reports an index range around the visible window, widened by extraItems, from the RootFrame's
 * layout info, and asks the stored remeasurement to run.
 */
package app.lazylist;

public final class LazyListScrollDelegate implements F.r {
    public final RootFrame state;
    public final int extraItems;

    public LazyListScrollDelegate(RootFrame state, int extraItems) {
        this.state = state;
        this.extraItems = extraItems;
    }

    @Override
    public final int c() {
        return this.state.layoutInfo().pageCount;
    }

    @Override
    public final int d() {
        RootFrame state = this.state;
        // Needs a non-empty visiblePages, which f reports. The picked item's index plus extraItems
        // is capped at pageCount - 1; with count 21, index 19 and 2 extra, min(20, 21) gives 20.
        return Math.min(this.c() - 1, ((WindowAnchor) j6.l_2.K0(state.layoutInfo().visiblePages)).index + this.extraItems);
    }

    @Override
    public final void e() {
        G0.G_2 remeasurement = this.state.remeasurement;
        if (remeasurement != null) {
            remeasurement.k();
        }
    }

    @Override
    public final boolean f() {
        return !this.state.layoutInfo().visiblePages.isEmpty();
    }

    @Override
    public final int g() {
        RootFrame state = this.state;
        // Floored at 0: page 1 with 2 extra gives 0.
        return Math.max(0, state.scrollPosition.currentPage() - this.extraItems);
    }
}
