package ui.brush

import kotlin.jvm.internal.Lambda

/**
 * Supplies the style's alpha (param = 0) or the style itself (any other param).
 */
internal class BrushStyleAccessor(
    private val style: StyleBrush,
    private val param: Int
) : Lambda<Any>(0), () -> Any {
    /**
     * The zero arity passed to `Lambda` matches the no-argument `invoke`.
     */
    override fun invoke(): Any = when (param) {
        0 -> style.alpha
        else -> style
    }
}
