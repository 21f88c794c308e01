/*
 * Draws the body of an info card inside a column scope: a column holding a box filled with color,
 * in which the icon is drawn with iconTint, followed by the title and the subtitle in the theme's
 * text colors. The column and the box are built by the same sequence of node calls. The box and
 * both text lines are nested in the column. When the dirty flags and the composer allow it, the
 * whole body is skipped.
 */
package admin.users

import app.ui.screens.AppColors

/**
 * Card body: a rounded, tinted icon box followed by a title and a subtitle.
 */
public class InfoCardContent(
    public val color: Long,
    public val theme: AppColors,
    public val title: String,
    public val subtitle: String,
    public val icon: v0.d_2,
    public val iconTint: Long
) : Function3<C.B_2, W.n_2, Int, Unit> {
    override fun invoke(columnScope: C.B_2, composer: W.n_2, dirty: Int) {
        // Masking with 0x51 keeps bits 0x01, 0x10 and 0x40. Only a result of exactly 16, together
        // with E() returning true, skips: dirty 0x12 can skip, while 0x11 (17) always draws.
        if ((dirty and 0x51) == 16 && (composer as W.s).E()) {
            composer.T()
        } else {
            val modifier = i0.n_2.b
            val columnModifier = androidx.compose.foundation.layout.a_2.k(
                androidx.compose.foundation.layout.d_2.c(modifier, 1.0f),
                16
            )
            // Column node holding the icon box and both text lines
            val columnPolicy = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
            val composerImpl = composer as W.s
            val columnKeyHash = composerImpl.P
            val columnLocals = composerImpl.n()
            val columnMaterialized = i0.a_2.d(composer, columnModifier)
            val nodeConstructor = G0.j.b
            // Computed once and checked before both nodes; when the applier is not a W.e_2,
            // W.d_2.E() is called each time.
            val hasApplier = composerImpl.a is W.e_2
            if (!hasApplier) {
                W.d_2.E()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeConstructor)
            } else {
                composerImpl.m0()
            }
            val setMeasurePolicy = G0.j.f
            W.d_2.R(composer, columnPolicy, setMeasurePolicy)
            val setLocals = G0.j.e
            W.d_2.R(composer, columnLocals, setLocals)
            val setKeyHash = G0.j.g
            // The key hash is written through setKeyHash only when O is true or the stored value
            // differs from columnKeyHash, so an unchanged hash is not set again.
            if (composerImpl.O || composerImpl.O() != columnKeyHash) {
                c.b_2.v(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
            }
            val setModifier = G0.j.d
            W.d_2.R(composer, columnMaterialized, setModifier)

            // Icon box: clipped to rounded corners and filled with the card color
            val clippedModifier = y0.c_2.r(
                androidx.compose.foundation.layout.d_2.k(modifier, 40),
                I.e_2.b(10)
            )
            val backgroundShape = p0.M_2.a
            val boxModifier = androidx.compose.foundation.a_2.b(clippedModifier, color, backgroundShape)
            val boxPolicy = C.q_2.e(i0.b_2.e, false)
            val boxKeyHash = composerImpl.P
            val boxLocals = composerImpl.n()
            val boxMaterialized = i0.a_2.d(composer, boxModifier)
            if (!hasApplier) {
                W.d_2.E()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeConstructor)
            } else {
                composerImpl.m0()
            }
            W.d_2.R(composer, boxPolicy, setMeasurePolicy)
            W.d_2.R(composer, boxLocals, setLocals)
            if (composerImpl.O || composerImpl.O() != boxKeyHash) {
                c.b_2.v(boxKeyHash, composerImpl, boxKeyHash, setKeyHash)
            }
            W.d_2.R(composer, boxMaterialized, setModifier)
            val iconModifier = androidx.compose.foundation.layout.d_2.k(modifier, 22)
            S.I0.b(icon, null, iconModifier, iconTint, composer, 432, 0)
            // Closes the box opened by the second d0 call, so the gaps and texts that follow go
            // into the column after the box rather than inside it.
            composerImpl.q(true)

            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 12))
            // Despite its name, iconSize is passed to the title in the same argument slot where
            // the subtitle receives subtitleSize, so the title uses 28 and the subtitle 12.
            val iconSize = a7.l_2.E(28)
            val titleWeight = U0.k_2.t
            val titleColor = theme.textPrimary
            S.a3_2.b(
                title, null, titleColor, iconSize, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 199680, 0, 131026
            )
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 2))
            val subtitleSize = a7.l_2.E(12)
            S.a3_2.b(
                subtitle, null, theme.textSecondary, subtitleSize, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 3072, 0, 131058
            )
            // Closes the column opened at the start; it must stay last so that both texts remain
            // its children.
            composerImpl.q(true)
        }
    }
}
