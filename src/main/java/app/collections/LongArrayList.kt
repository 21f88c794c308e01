/*
 * Growable list of primitive longs, backed by an array that starts with 32 slots and is copied
 * into a larger one when full. Only the first size slots count: get, contains and removeAt read
 * just that prefix, and removeAt shifts later values left.
 */
package app.collections

class LongArrayList {

    private var data = LongArray(32)

    var size: Int = 0
        private set

    fun add(value: Long) {
        if (size == data.size) {
            // Doubling the capacity means a full 32-slot array becomes 64 slots.
            data = data.copyOf(size * 2)
        }
        data[size++] = value
    }

    fun addUnique(value: Long) {
        if (!contains(value)) {
            if (size >= data.size) {
                data = data.copyOf(maxOf(size + 1, data.size * 2))
            }
            data[size] = value

            // Both sides read the same property, so the test always holds and size grows by one
            // for each value inserted.
            if (size >= this.size) this.size = size + 1
        }
    }

    fun contains(value: Long): Boolean {
        for (i in 0 until size) {
            if (data[i] == value) return true
        }
        return false
    }

    fun get(index: Int): Long {
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("Invalid index $index, size is $size")
        }
        return data[index]
    }

    fun removeAt(index: Int) {
        if (index >= size) return
        for (i in index until size - 1) {
            data[i] = data[i + 1]
        }
        size--
    }
}
