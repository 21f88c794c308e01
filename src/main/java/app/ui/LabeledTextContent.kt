/*
 * Composable lambda that lays out a row node and, when enabled, puts an S.g2_2 element and a
 * spacer before the text drawn by S.a3_2 in color. It skips all work when the changed bits and the
 * composer's E() both allow it. Otherwise it builds a modifier, obtains a row policy from
 * C.x0_2.b, creates or reuses the node and writes policy, locals and modifier into it.
 */
package app.ui

// Row with an optional progress indicator in front of the text.
class LabeledTextContent(
    val color: Long,
    val text: String,
    val enabled: Boolean
) : (W.n_2, Int) -> Unit {
    override fun invoke(composer: W.n_2, changed: Int) {
        // Example: changed 2 gives 2 and 11 equal to 2, so it skips when E() is true. Changed 3
        // gives 3, so it never skips.
        if ((changed and 0xb) == 2 && (composer as W.s).E()) {
            (composer as W.s).T()
        } else {
            val base = i0.n_2.b
            val modifier = androidx.compose.foundation.layout.a_2.m(
                androidx.compose.foundation.layout.d_2.c(base, 1.0F),
                0.0F,
                14,
                1
            )
            val rowPolicy = C.x0_2.b(C.j.e, i0.b_2.k, composer, 54)
            val impl = composer as W.s
            val compoundKey = impl.P
            val localMap = impl.n()
            val materialized = i0.a_2.d(composer, modifier)
            val nodeFactory = G0.j.b
            // When impl.a is not a W.e_2, W.d_2.E runs and a NullPointerException is thrown before
            // any node is created.
            if (impl.a !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            impl.d0()
            // impl.O selects between impl.m with nodeFactory and impl.m0.
            if (impl.O) {
                impl.m(nodeFactory)
            } else {
                impl.m0()
            }
            W.d_2.R(composer, rowPolicy, G0.j.f)
            W.d_2.R(composer, localMap, G0.j.e)
            val setKey = G0.j.g
            // The compound key is written through c.b_2.v only when O is true or O() differs from
            // the key read before the node.
            if (impl.O || impl.O() != compoundKey) {
                c.b_2.v(compoundKey, impl, compoundKey, setKey)
            }
            W.d_2.R(composer, materialized, G0.j.d)
            // impl.Z here is paired with impl.q(false) after the enabled block, so the optional
            // elements sit between the two calls.
            impl.Z(-2114729873)
            val enabled = this.enabled
            val color = this.color
            // Only when enabled are the S.g2_2 element (size 16 via d_2.k) and C.c_2.b with
            // d_2.o(8) emitted before the text.
            if (enabled) {
                S.g2_2.b(
                    androidx.compose.foundation.layout.d_2.k(base, 16),
                    color,
                    2,
                    0L,
                    0,
                    composer,
                    390,
                    24
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(8))
            }
            impl.q(false)
            S.a3_2.b(
                text,
                null,
                color,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131066
            )
            impl.q(true)
        }
    }
}
