/*
 * Reports its fixed tab to onTabSelected; 0 and 1 pass through, any other index (e.g. 5 or -1)
 * becomes 2.
 */
package app.gallery2

internal class TabSelectCallback(
    private val onTabSelected: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> onTabSelected(0)
            1 -> onTabSelected(1)
            else -> onTabSelected(2)
        }
    }
}
