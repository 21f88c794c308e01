/*
 * Read-only list view over an array of enum constants. contains and indexOf look up the element's
 * ordinal through j6.k_2.l0 and accept only a reference match.
 */
package enums

import A0.n_2
import java.io.Serializable
import kotlin.enums.EnumEntries

class EnumEntriesList<T : Enum<T>>(val entries: Array<out T>) :
    j6.e_2<T>(), EnumEntries<T>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: T): Boolean {
        // Check by reference: only the entries array contains these elements
        return j6.k_2.l0(element.ordinal, entries) === element
    }

    override fun get(index: Int): T {
        val length = entries.size
        if (index < 0 || index >= length) {
            // With three entries, an index of 5 or -1 throws, and the message is built by n_2.h
            // from the index and the size.
            throw IndexOutOfBoundsException(n_2.h(index, length, "index: ", ", size: "))
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (j6.k_2.l0(ordinal, entries) === element) ordinal else -1
    }

    /**
     * Delegates to indexOf, so it returns the same single position, or -1.
     */
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
