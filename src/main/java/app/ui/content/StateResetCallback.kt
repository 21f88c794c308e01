/*
 * Sets a single UI state to a fixed value, flips a Boolean, or trims one character from a string,
 * with the action picked by mode. Many modes repeat the same write, so the mode number alone
 * decides behaviour and any number above 28 writes true.
 */
package app.ui.content

import app.state.MutableState
import app.text.StringUtils

/**
 * Merged callbacks that set, clear or toggle a UI state, selected by [mode].
 */
internal class StateResetCallback(private val state: MutableState<Any?>, private val mode: Int) : Function0<Any?> {
    /**
     * Most branches return whatever setValue returns. Mode 5 yields Unit, and the fallback branch
     * returns true.
     */
    override fun invoke(): Any? = when (mode) {
        0 -> state.setValue(true)
        1 -> state.setValue(false)
        // The toggles in modes 2, 4 and 6 cast the current value to Boolean, so a null or
        // non-Boolean state throws instead of flipping.
        2 -> state.setValue(!(state.value as Boolean))
        3 -> state.setValue(false)
        4 -> state.setValue(!(state.value as Boolean))
        // Removes the last entered character
        5 -> { if ((state.value as String).length > 0) state.setValue(StringUtils.dropLastChar(state.value as String)) }
        6 -> state.setValue(!(state.value as Boolean))
        7 -> state.setValue(true)
        8 -> state.setValue(false)
        9 -> state.setValue(true)
        10 -> state.setValue(false)
        11 -> state.setValue(false)
        12 -> state.setValue(true)
        13 -> state.setValue(false)
        14 -> state.setValue(false)
        15 -> state.setValue(true)
        16 -> state.setValue(true)
        17 -> state.setValue(null)
        18 -> state.setValue(null)
        19 -> state.setValue(null)
        20 -> state.setValue(false)
        21 -> state.setValue(true)
        22 -> state.setValue(null)
        23 -> state.setValue(null)
        24 -> state.setValue(null)
        25 -> state.setValue(null)
        26 -> state.setValue("")
        27 -> state.setValue(null)
        28 -> state.setValue(false)
        else -> state.setValue(true).let { true }
    }
}
