/*
 * Maps a Number input through members of space in one of two orders. Kind 0 applies z_2.n with
 * space.e and space.f, then space.n.g. Other kinds apply space.k.g first, then z_2.n.
 */
package colorspace

import j6.z_2
import kotlin.jvm.internal.Lambda
import colorspace.q_2

class ComponentMapper(val space: q_2, val kind: Int) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(t: Any?): Any? {
        when (this.kind) {
            0 -> {
                val x = (t as Number).toDouble()
                return space.n.g(z_2.n(x, space.e, space.f))
            }

            else -> {
                val x = (t as Number).toDouble()
                return z_2.n(space.k.g(x), space.e, space.f)
            }
        }
    }
}
