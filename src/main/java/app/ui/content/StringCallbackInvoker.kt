/*
 * Binds a fixed string to a one-argument callback, giving a no-argument action that passes that
 * string on each call.
 */
package app.ui.content

internal class StringCallbackInvoker(
    private val caseIndex: Int,
    private val value: String,
    private val onValue: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onValue(value)
    }
}
