/*
 * Compose Density whose Dp/Sp conversions go through a FontScaleConverter, so font scaling can be
 * non-linear rather than a plain fontScale multiply.
 */
package app.ui.units

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.fontscaling.FontScaleConverter
import androidx.compose.ui.unit.sp

/**
 * Density whose Dp/Sp conversions go through a [FontScaleConverter].
 */
internal data class DensityWithConverter(
    override val density: Float,
    override val fontScale: Float,
    val converter: FontScaleConverter
) : Density {
    /**
     * The result is always an Sp unit.
     */
    override fun Dp.toSp(): TextUnit =
        converter.convertDpToSp(value).sp

    override fun TextUnit.toDp(): Dp {
        // Any non-Sp unit, such as Em or Unspecified, throws IllegalStateException.
        check(type == TextUnitType.Sp) { "Only Sp can convert to Px" }
        return Dp(converter.convertSpToDp(value))
    }
}
