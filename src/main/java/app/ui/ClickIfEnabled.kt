/*
 * Runs onClick only when enabled is true and disabled is false.
 */
package app.ui

class ClickIfEnabled(val enabled: Boolean,
                     val disabled: Boolean,
                     val onClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        val onClick = onClick
        if (enabled && !disabled) onClick()
    }
}
