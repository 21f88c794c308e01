/*
 * Keeps longs in ascending order in keys, with values in a parallel array whose slots line up with
 * them, and size counting the slots in use. find locates a key by binary search. withEntry builds
 * a new, compacted instance with one entry added and leaves this one untouched.
 */
package app.persistent;

public final class SortedKeyArray {
    public final long[] keys;
    public final Object[] values;
    public final int size;

    public SortedKeyArray(int size, long[] keys, Object[] values) {
        this.size = size;
        this.keys = keys;
        this.values = values;
    }

    // Binary search over the sorted keys; returns the index of key, or a negative value when absent.
    public final int find(long key) {
        // A size of 0 makes high -1 and returns -1 at once.
        int high = this.size - 1;
        int result = -1;
        if (high != -1) {
            long[] keys = this.keys;
            int low = 0;
            if (high != 0) {
                while (low <= high) {
                    int mid = (low + high) >>> 1;
                    long diff = keys[mid] - key;
                    if (diff < 0L) {
                        low = mid + 1;
                        continue;
                    }
                    if (diff <= 0L) {
                        return mid;
                    }
                    high = mid - 1;
                }
                low++;
                // Returns -(low + 1), where low is the insertion point; for keys [10, 20, 30],
                // find(25) ends with low = 2 and returns -3.
                return -low;
            }
            long first = keys[0];
            if (first == key) {
                result = 0;
            } else if (first > key) {
                result = -2;
            }
        }
        return result;
    }

    // Returns a copy holding the new entry in key order; slots whose value is null are left out.
    public final SortedKeyArray withEntry(Object value, long key) {
        Object[] values = this.values;
        int target = 0;
        int count = 0;
        // Counts non-null values over the whole values array, which sets the output length as
        // count + 1.
        for (Object existing : values) {
            if (existing != null) {
                count++;
            }
        }
        int newSize = count + 1;
        long[] newKeys = new long[newSize];
        Object[] newValues = new Object[newSize];
        if (newSize > 1) {
            int source = 0;
            long[] keys;
            int size;
            while (true) {
                keys = this.keys;
                size = this.size;
                if (target >= newSize || source >= size) {
                    break;
                }
                long existingKey = keys[source];
                Object existingValue = values[source];
                // At the first key greater than the new one, the entry is placed there and source
                // stays on that slot so the second loop copies it. An equal key is not greater, so
                // it is kept and the new entry goes after it.
                if (existingKey > key) {
                    newKeys[target] = key;
                    newValues[target] = value;
                    target++;
                    break;
                }
                // Slots holding null are dropped, compacting the result.
                if (existingValue != null) {
                    newKeys[target] = existingKey;
                    newValues[target] = existingValue;
                    target++;
                }
                source++;
            }
            // Every key was at most the new key, so the entry goes last at index count.
            if (source == size) {
                newKeys[count] = key;
                newValues[count] = value;
            } else {
                // Copies the remaining non-null entries after the inserted one; for keys [10, 30]
                // and new key 20, this copies 30, giving [10, 20, 30].
                while (target < newSize) {
                    long existingKey = keys[source];
                    Object existingValue = values[source];
                    if (existingValue != null) {
                        newKeys[target] = existingKey;
                        newValues[target] = existingValue;
                        target++;
                    }
                    source++;
                }
            }
        } else {
            newKeys[0] = key;
            newValues[0] = value;
        }
        return new SortedKeyArray(newSize, newKeys, newValues);
    }
}
