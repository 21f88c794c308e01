/*
 * Maps a list index to that item's key, so an index outside items throws.
 */
package com.midedor.app.ui.chat

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
