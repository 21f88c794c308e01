/*
 * Maps an index to transform(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package app.offlinecache.ui

class IndexedItemInvoker(
    val transform: (Any?) -> Any?,
    val items: List<*>,
    val kind: Int
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return transform(item)
    }
}
