package ui.brush

import p0.BrushBase
import p0.BrushValue
import p0.ColorDefaults

/**
 * Style that pairs a brush value with an alpha value; it has no solid color.
 */
internal class BrushStyle(
    val value: BrushValue,
    override val alpha: Float
) : StyleBrush {
    override val color: Long
        get() = ColorDefaults.unspecified

    override val brush: BrushBase
        get() = value

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BrushStyle) return false
        // `compareTo` treats NaN as equal to itself and separates -0.0 from 0.0, so this stays
        // consistent with `Float.hashCode`.
        return value == other.value && alpha.compareTo(other.alpha) == 0
    }

    override fun hashCode(): Int {
        return 31 * value.hashCode() + alpha.hashCode()
    }

    override fun toString(): String {
        return "BrushStyle(value=$value, alpha=$alpha)"
    }
}
