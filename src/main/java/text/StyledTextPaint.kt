/*
 * Adapts Compose text styling (colour, brush, blend mode, draw style, shadow and decoration) onto
 * an Android TextPaint, which this class itself is. Each setter remembers the last value it
 * applied and returns early when it gets the same value or null, so calling the setters on every
 * draw repeats no work. The delegate wraps this same paint as a Compose Paint, so a property set
 * through the delegate changes this object. The colour and brush paths share the cached brush,
 * size and shader state: applyColor clears them, and applyBrush rebuilds them only when the brush
 * or size changes.
 */
package text

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidPaint
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.graphics.Paint as ComposePaint

class StyledTextPaint(flags: Int) : TextPaint(flags) {

    /**
     * Stays null until delegate is first read, so a paint that never uses a Compose-only property
     * never builds the wrapper.
     */
    private var backingPaint: AndroidPaint? = null

    // Compose paint wrapping this text paint, created on first use
    val delegate: ComposePaint
        get() = backingPaint
            ?: AndroidPaint(this).also { backingPaint = it }

    /**
     * The delegate is touched only when the value differs from the last one set, and SrcOver, the
     * paint's default, is the starting value.
     */
    var blendMode: BlendMode = BlendMode.SrcOver
        set(value) {
            if (value == field) return

            delegate.blendMode = value
            field = value
        }

    /**
     * This field and the ones below hold the last value each setter applied; a setter compares the
     * new value with them to skip repeat work.
     */
    private var shadow: Shadow? = null

    private var textDecoration: TextDecoration? = null

    private var brush: Brush? = null

    /**
     * Size the cached shader was built for; together with brush it decides whether applyBrush must
     * rebuild the shader.
     */
    private var brushSize: Size? = null

    /**
     * Holds createShader in derivedStateOf, so reading value gives the cached shader until a
     * snapshot state read inside createShader changes.
     */
    private var shaderState: State<Shader?>? = null

    private var drawStyle: DrawStyle? = null

    fun applyColor(color: Color) {
        // Unspecified leaves the current colour and shader as they are.
        if (color == Color.Unspecified) return

        setColor(color.toArgb())

        // Dropping the cached brush means a later applyBrush with the same ShaderBrush and size
        // builds its shader again, because the shader is removed just below.
        shaderState = null
        brush = null
        brushSize = null

        // A framework paint draws with its shader in place of its colour, so the shader must be
        // cleared for the new colour to show.
        setShader(null)
    }

    fun applyBrush(brush: Brush?, size: Size, alpha: Float) {
        // A null brush removes any shader and forgets the cache, as applyColor does.
        if (brush == null) {
            shaderState = null
            this.brush = null
            brushSize = null

            setShader(null)
        } else if (brush is SolidColor) {
            // A SolidColor takes the plain colour path with the alpha factor applied, which also
            // drops any cached shader.
            applyColor(brush.value.withAlphaFactor(alpha))
        } else if (brush is ShaderBrush) {
            // The shader is rebuilt only when the brush or a specified size changes
            if (this.brush != brush || brushSize != size) {
                // With an Unspecified size nothing is cached, so the shader set below is whatever
                // state was kept from an earlier call, or null on the first call.
                if (size != Size.Unspecified) {
                    this.brush = brush
                    this.brushSize = size
                    shaderState = derivedStateOf { brush.createShader(size) }
                }
            }
            // Reading value here resolves the derived state, creating the shader on the first read
            // after a rebuild.
            delegate.shader = shaderState?.value

            applyAlpha(alpha)
        }
    }

    fun setDrawStyle(drawStyle: DrawStyle?) {
        // Null keeps the current style, the same as passing the style already applied.
        if (drawStyle == null) return
        if (this.drawStyle != drawStyle) {
            this.drawStyle = drawStyle

            // Fill sets the framework style directly; Stroke goes through the delegate so the
            // Compose join, cap and path-effect values map onto the framework paint.
            when (drawStyle) {
                is Fill -> style = Paint.Style.FILL
                is Stroke -> {
                    delegate.style = PaintingStyle.Stroke
                    delegate.strokeWidth = drawStyle.width
                    delegate.asFrameworkPaint().strokeMiter = drawStyle.miter
                    delegate.strokeJoin = drawStyle.join
                    delegate.strokeCap = drawStyle.cap
                    delegate.pathEffect = drawStyle.pathEffect
                }
            }
        }
    }

    fun setShadow(shadow: Shadow?) {
        // Null keeps the current shadow; Shadow.None, handled below, removes it.
        if (shadow == null) return

        if (this.shadow != shadow) {
            this.shadow = shadow

            if (this.shadow == Shadow.None) clearShadowLayer()
            else
                this.shadow!!.let {
                    // Android's setShadowLayer removes the shadow when the radius is 0, so a zero
                    // blur becomes Float.MIN_VALUE to keep a sharp shadow drawn.
                    setShadowLayer(
                        /* radius = */
                        if (it.blurRadius == 0f) Float.MIN_VALUE
                        else it.blurRadius,
                        /* dx = */ it.offset.x,
                        /* dy = */ it.offset.y,
                        /* color = */ it.color.toArgb()
                    )
                }
        }
    }

    fun setTextDecoration(textDecoration: TextDecoration?) {
        if (textDecoration == null) return

        if (this.textDecoration != textDecoration) {
            this.textDecoration = textDecoration

            // A flag is on when OR-ing its mask adds no new bits; a decoration combining underline
            // and line-through turns on both flags, while None turns on neither.
            isUnderlineText = this.textDecoration!!.mask or TextDecoration.Underline.mask ==
                this.textDecoration!!.mask
            isStrikeThruText = this.textDecoration!!.mask or TextDecoration.LineThrough.mask ==
                this.textDecoration!!.mask
        }
    }
}
