/*
 * Base type for color spaces identified by id, model and name. Construction rejects an empty name
 * or an id outside -1 to MAX_ID, so 63 is accepted and 64 throws IllegalArgumentException.
 * Subclasses supply value ranges, packing and conversion, while toString, equals and hashCode are
 * built from the three constructor values.
 */
package colorspace

import colorspace.b_2
import v.I_2

abstract class ColorSpace(val id: Int, val model: Long, val name: String) {
    init {
        require(name.isNotEmpty()) {
            "The name of a color space cannot be null and must contain at least 1 character"
        }
        require(id in -1..MAX_ID) {
            "The id must be between -1 and 63"
        }
    }

    abstract fun getMinValue(component: Int): Float

    abstract fun getMaxValue(component: Int): Float

    open fun isWideGamut(): Boolean = false

    abstract fun toPackedColor(r: Float, g: Float, b: Float): Long

    abstract fun fromPackedColor(r: Float, g: Float, b: Float): Float

    abstract fun transformTo(
        r: Float,
        g: Float,
        b: Float,
        a: Float,
        colorSpace: ColorSpace,
    ): Long

    final override fun toString(): String {
        return "$name (id=$id, model=${b_2.b(model)})"
    }

    override fun hashCode(): Int {
        val result = this.name.hashCode() * 31
        return I_2.b(result, 31, this.model) + this.id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Instances of different subclasses never compare equal, even when id, name and model all
        // match.
        if (other == null || this::class.java != other::class.java) return false

        val that = other as ColorSpace
        if (this.id != that.id) return false
        if (this.name != that.name) return false
        if (!b_2.a(this.model, that.model)) return false

        return true
    }

    companion object {
        const val MAX_ID: Int = 0x3F
    }
}
