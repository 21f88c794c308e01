/*
 * Presents the range [start, end) of an int array as a fixed-size List of boxed Integers, keeping
 * a reference to the array rather than copying it, so set writes straight into that array and
 * later array writes show through the view. Each position is offset by start, and size is end
 * minus start. Lookups unbox the argument and scan the range. equals and hashCode follow the List
 * rules, so a view compares sensibly with other lists. subList returns a narrower view over the
 * same array.
 */
package app.intview;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

import checks.IndexChecks;

/**
 * Fixed list view over the range [start, end) of an int array.
 */
public final class IntArrayView extends AbstractList implements RandomAccess, Serializable {
    public final int end;
    public final int start;
    public final int[] elements;

    /**
     * Stores the bounds unchecked, so callers must keep 0 <= start <= end <= elements.length.
     */
    public IntArrayView(int start, int end, int[] elements) {
        this.elements = elements;
        this.start = start;
        this.end = end;
    }

    @Override // java.util.AbstractList, java.util.AbstractCollection, java.util.Collection, java.lang.Iterable
    public final boolean contains(Object obj) {
        // Null or any non-Integer argument can never match and falls through to false.
        if (obj instanceof Integer) {
            int value = (Integer) obj;
            for (int index = this.start; index < this.end; index++) {
                if (this.elements[index] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override // java.util.AbstractList, java.util.Collection, java.util.List
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntArrayView)) {
            // Lists of other types are compared by AbstractList element by element through get.
            return super.equals(obj);
        }
        IntArrayView intArrayView = (IntArrayView) obj;
        int size = size();
        if (intArrayView.size() != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            // Both sides are offset by their own start, so views over different arrays or
            // positions compare by content.
            if (this.elements[this.start + i] != intArrayView.elements[intArrayView.start + i]) {
                return false;
            }
        }
        return true;
    }

    @Override // java.util.AbstractList, java.util.List
    public final Object get(int i) {
        // The index is relative to the view, so i = 0 reads elements[start].
        IndexChecks.checkElementIndex(i, size());
        return Integer.valueOf(this.elements[this.start + i]);
    }

    @Override // java.util.AbstractList, java.util.Collection, java.util.List
    public final int hashCode() {
        int hash = 1;
        for (int index = this.start; index < this.end; index++) {
            // Integer.hashCode(v) is v itself, so this equals the List.hashCode of the boxed
            // elements; for [1, 2] it is (31 * 1 + 1) * 31 + 2 = 994.
            hash = hash * 31 + this.elements[index];
        }
        return hash;
    }

    @Override // java.util.AbstractList, java.util.List
    public final int indexOf(Object obj) {
        if (obj instanceof Integer) {
            int value = (Integer) obj;
            for (int index = this.start; index < this.end; index++) {
                if (this.elements[index] == value) {
                    // Converts to a view-relative position; with start = 2, a match at elements[4]
                    // returns 2.
                    return index - this.start;
                }
            }
        }
        return -1;
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.List
    public final boolean isEmpty() {
        return false;
    }

    @Override // java.util.AbstractList, java.util.List
    public final int lastIndexOf(Object obj) {
        if (obj instanceof Integer) {
            int value = (Integer) obj;
            // Scans backwards so the first hit is the last occurrence.
            for (int index = this.end - 1; index >= this.start; index--) {
                if (this.elements[index] == value) {
                    return index - this.start;
                }
            }
        }
        return -1;
    }

    @Override // java.util.AbstractList, java.util.List
    public final Object set(int i, Object obj) {
        // The cast runs before the index check, so a non-Integer value throws ClassCastException
        // even when i is out of range.
        Integer element = (Integer) obj;
        IndexChecks.checkElementIndex(i, size());
        int index = this.start + i;
        int[] elements = this.elements;
        int previous = elements[index];
        // Writes through to the shared array, so the caller's array and any overlapping view see
        // the change.
        elements[index] = element.intValue();
        return Integer.valueOf(previous);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.List
    public final int size() {
        return this.end - this.start;
    }

    @Override // java.util.AbstractList, java.util.List
    public final List<Integer> subList(int fromIndex, int toIndex) {
        IndexChecks.checkRangeIndexes(fromIndex, toIndex, size());
        // An empty range gets Collections.emptyList() instead of a view, so subList never builds
        // an empty view. Otherwise indexes are shifted by start: with start = 3, subList(1, 4)
        // covers elements[4..7).
        return fromIndex == toIndex ? Collections.emptyList() : new IntArrayView(this.start + fromIndex, this.start + toIndex, this.elements);
    }

    @Override // java.util.AbstractCollection
    public final String toString() {
        // Sizes the buffer at about five characters per element.
        StringBuilder sb = new StringBuilder(size() * 5);
        sb.append('[');
        int[] elements = this.elements;
        // The first element is appended without a separator and each later one is preceded by ",
        // ".
        sb.append(elements[this.start]);
        for (int i = this.start + 1; i < this.end; i++) {
            sb.append(", ");
            sb.append(elements[i]);
        }
        sb.append(']');
        return sb.toString();
    }
}
