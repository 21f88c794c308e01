/*
 * Turns a per-item contentType function into an index-based one, and an out-of-range index throws.
 */
package com.midedor.app.ui.chat

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
