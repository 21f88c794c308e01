/*
 * Builds a WindowAnchor for a list index. It combines the provider's key and content type, the
 * placeables the scope measures for that index, and layout settings fixed at construction. The
 * scope field also serves as placeablesScope. The RootFrame's placementAnimator is passed to every
 * anchor, so anchors share one animator.
 */
package app.lazylist;

import java.util.List;

public final class LazyListItemMeasurer implements F.I_2 {
    public final boolean vertical;
    public final F.G_2 scope;
    public final int itemCount;
    public final int spacing;
    public final i0.c_2 alignment;
    public final i0.h_2 arrangement;
    public final boolean reverseLayout;
    public final int beforeContentPadding;
    public final int afterContentPadding;
    public final long constraints;
    public final RootFrame state;
    public final ApiClient itemProvider;
    public final F.G_2 placeablesScope;
    public final long itemConstraints;

    public LazyListItemMeasurer(long constraints, boolean vertical, ApiClient itemProvider,
                                 F.G_2 scope, int itemCount, int spacing,
                                 i0.c_2 alignment, i0.h_2 arrangement,
                                 boolean reverseLayout, int beforeContentPadding, int afterContentPadding,
                                 long outerConstraints, RootFrame state) {
        this.vertical = vertical;
        this.scope = scope;
        this.itemCount = itemCount;
        this.spacing = spacing;
        this.alignment = alignment;
        this.arrangement = arrangement;
        this.reverseLayout = reverseLayout;
        this.beforeContentPadding = beforeContentPadding;
        this.afterContentPadding = afterContentPadding;
        // The stored constraints field takes outerConstraints, while the first argument only feeds
        // itemConstraints.
        this.constraints = outerConstraints;
        this.state = state;
        this.itemProvider = itemProvider;
        this.placeablesScope = scope;

        // The main axis is left unbounded. Vertical mode caps width by b1.a_2.h of the constraints
        // and sets height to Integer.MAX_VALUE, and horizontal mode does the reverse.
        int maxWidth = vertical ? b1.a_2.h(constraints) : Integer.MAX_VALUE;
        int maxHeight = !vertical ? b1.a_2.g(constraints) : Integer.MAX_VALUE;
        this.itemConstraints = x6.a_2.b(maxWidth, maxHeight, 5);
    }

    public final WindowAnchor a(int index, long constraints) {
        ApiClient provider = this.itemProvider;
        Object key = provider.getKey(index);
        Object contentType = provider.intervalContent.z(index);

        // The same constraints argument measures the placeables and becomes the anchor's last
        // argument. The layout direction is read from the scope on every call.
        List placeables = this.placeablesScope.a(index, constraints);

        int effectiveSpacing;
        // The last index gets no spacing, so no gap trails the final item; with itemCount 10 and
        // spacing 8, index 9 gets 0 and index 8 gets 8.
        if (index == this.itemCount - 1) {
            effectiveSpacing = 0;
        } else {
            effectiveSpacing = this.spacing;
        }

        b1.k_2 layoutDirection = this.scope.p.getLayoutDirection();
        androidx.compose.foundation.lazy.layout.a_2 animator = this.state.placementAnimator;

        return new WindowAnchor(
                index,
                placeables,
                this.vertical,
                this.alignment,
                this.arrangement,
                layoutDirection,
                this.reverseLayout,
                this.beforeContentPadding,
                this.afterContentPadding,
                effectiveSpacing,
                this.constraints,
                key,
                contentType,
                animator,
                constraints
        );
    }
}
