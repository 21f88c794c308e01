/*
 * Gives the main-axis offset of an item index in the RootFrame's latest layout. An empty layout
 * gives 0, and a visible item returns its own offset. Any other index is estimated from the mean
 * visible size plus spacing.
 */
package app.lazylist;

import java.util.List;

public final class LazyListPositionCalculator {
    public final RootFrame state;

    public LazyListPositionCalculator(RootFrame state) {
        this.state = state;
    }

    public float itemOffset(int index) {
        RootFrame state = this.state;
        MessageWindow layoutInfo = state.layoutInfo();
        if (layoutInfo.visiblePages.isEmpty()) {
            return 0.0f;
        }

        List items = layoutInfo.visiblePages;
        int size = items.size();
        WindowAnchor item = null;
        // Linear search; the first visible item with a matching index wins.
        for (int i = 0; i < size; i++) {
            WindowAnchor candidate = (WindowAnchor) items.get(i);
            if (candidate.index == index) {
                item = candidate;
                break;
            }
        }

        if (item != null) {
            float offset = item.offset;
            return offset;
        }

        // Item not laid out: estimate from the average size of the visible items
        int sum = 0;
        int size2 = items.size();
        for (int i2 = 0; i2 < size2; i2++) {
            sum += ((WindowAnchor) items.get(i2)).size;
        }

        // Integer division is used: sizes 100, 110 and 120 sum to 330, and 330 / 3 = 110, plus
        // spacing 18 gives 128.
        int averageSize = (sum / items.size()) + layoutInfo.pageSpacing;

        // Counts from currentPage: index 7 from page 4 gives 3 * 128 = 384, minus
        // pageOffsetFraction * 128.
        return (float) ((index - getViewportSize()) * averageSize) - state.scrollPosition.pageOffsetFraction() * averageSize;
    }

    /**
     * Returns the current page, not a size; itemOffset uses it as the reference index.
     */
    public int getViewportSize() {
        return this.state.scrollPosition.currentPage();
    }
}
