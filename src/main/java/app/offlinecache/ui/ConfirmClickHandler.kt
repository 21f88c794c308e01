/*
 * A zero-argument action that forwards two state values to onAction. Mode 0 passes both values as
 * strings and leaves the states untouched. Any other mode reads a list and a string, resets the
 * states to an empty list and an empty string, and then calls onAction with the values it read.
 */
package app.offlinecache.ui

import W.e0_2
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Mode 0 passes both password values to the callback,
 * mode 1 sends the selected items with the caption and clears both.
 */
class ConfirmClickHandler(
    onAction: Function2<Any?, Any?, Any?>,
    primaryState: e0_2<Any?>,
    secondaryState: e0_2<Any?>,
    mode: Int,
) : Function0<Unit> {
    @JvmField
    val mode: Int = mode

    @JvmField
    val onAction: Function2<Any?, Any?, Any?> = onAction

    @JvmField
    val primaryState: e0_2<Any?> = primaryState

    @JvmField
    val secondaryState: e0_2<Any?> = secondaryState

    override fun invoke(): Unit {
        when (mode) {
            0 -> {
                onAction.invoke(
                    primaryState.value as String,
                    secondaryState.value as String,
                )
            }

            else -> {
                val list = primaryState.value as List<*>
                val caption = secondaryState.value as String
                // The states are reset before the call, yet onAction still receives the values
                // read above. If onAction throws, the inputs stay cleared.
                primaryState.value = emptyList<Any?>()
                secondaryState.value = ""
                onAction.invoke(list, caption)
            }
        }
    }
}
