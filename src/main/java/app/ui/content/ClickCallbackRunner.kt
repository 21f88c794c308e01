/*
 * Wraps an optional action as a no-argument function, where caseIndex decides whether a null
 * action is skipped or treated as an error.
 */
package app.ui.content

internal class ClickCallbackRunner(
    private val caseIndex: Int,
    private val onAction: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                // Cases 0, 4 and 5, and any index outside 0 to 8, skip a null action.
                onAction?.invoke()
            }
            1 -> {
                // Cases 1, 2, 3, 6, 7 and 8 assert the action is present, so a null action throws
                // NullPointerException here.
                onAction!!.invoke()
            }
            2 -> {
                onAction!!.invoke()
            }
            3 -> {
                onAction!!.invoke()
            }
            4 -> {
                onAction?.invoke()
            }
            5 -> {
                onAction?.invoke()
            }
            6 -> {
                onAction!!.invoke()
            }
            7 -> {
                onAction!!.invoke()
            }
            8 -> {
                onAction!!.invoke()
            }
            else -> {
                onAction?.invoke()
            }
        }
    }
}
