/*
 * Kinds 0 and 1 run callback only when dismissible is false; other kinds run it only when
 * dismissible is true.
 */
package app.offlinecache.ui

class DismissCallback(
    val dismissible: Boolean,
    val kind: Int,
    val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0, 1 -> if (!dismissible) callback()
            else -> if (dismissible) callback()
        }
    }
}
