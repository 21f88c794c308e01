/*
 * Compares Comparable values in natural order when order is 0, and in reverse for any other value.
 * reversed() returns the opposite shared instance, so ASCENDING and DESCENDING map onto each other
 * rather than being wrapped.
 */
package app.util.order

class OrderComparator(
    val order: Int,
) : Comparator<Comparable<Any?>> {
    
    override fun reversed(): Comparator<Comparable<Any?>> {
        return when (order) {
            0 -> DESCENDING
            else -> ASCENDING
        }
    }
    
    override fun compare(a: Comparable<Any?>, b: Comparable<Any?>): Int {
        return when (order) {
            0 -> a.compareTo(b)
            else -> b.compareTo(a)
        }
    }
    
    companion object {
        val ASCENDING: OrderComparator = OrderComparator(0)
        val DESCENDING: OrderComparator = OrderComparator(1)
    }
}
