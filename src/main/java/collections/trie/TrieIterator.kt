/*
 * Walks a trie of nested 32-slot arrays in both directions. The path array holds the node chain
 * from the root at path[0] down to the leaf at path[height - 1] that holds the current index.
 * Steps past a leaf boundary refill only the levels that changed.
 */
package collections.trie

import j6.CollectionsUtil

internal class TrieIterator<E>(
    root: Array<Any?>,
    index: Int,
    size: Int,
    height: Int
) : TrieBaseIterator<E>(index, size) {

    private var height: Int = height
    private var path: Array<Any?> = arrayOfNulls(height)
    private var atEnd: Boolean = false

    init {
        path[0] = root
        atEnd = (index == size)           // if index == size, start at end
        // At the end the path is built for index - 1, so previous can read the last element
        // without realigning.
        fillPath(if (atEnd) index - 1 else index, 1)
    }

    private fun currentValue(): E = path[height - 1].let {
        @Suppress("UNCHECKED_CAST")
        (it as Array<E>)[index and 31]
    }

    private fun fillPath(i: Int, fromLevel: Int) {
        var idx = i
        var shift = (height - fromLevel) * 5
        for (level in fromLevel until height) {
            @Suppress("UNCHECKED_CAST")
            val node = path[level - 1] as Array<Any?>
            path[level] = node[CollectionsUtil.indexSegment(idx, shift)]
            shift -= 5
        }
    }

    private fun alignPath(idx: Int) {
        var shift = 0
        // Counts the lowest segments equal to idx, which is 0 after a forward step or 31 after a
        // backward one. Only levels above the first unchanged segment are refilled.
        while (CollectionsUtil.indexSegment(index, shift) == idx) shift += 5
        if (shift > 0) {
            val level = height - 1 - shift / 5
            fillPath(index, level + 1)
        }
    }

    override fun next(): E {
        if (!hasNext()) throw NoSuchElementException()
        val value = currentValue()
        index++
        if (index == size) { atEnd = true; return value }
        alignPath(0)
        return value
    }

    override fun previous(): E {
        if (!hasPrevious()) throw NoSuchElementException()
        index--
        if (atEnd) { atEnd = false; return currentValue() }
        alignPath(31)
        return currentValue()
    }
}
