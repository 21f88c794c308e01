/*
 * Converts a packed color through source and target channel functions and a 3x3 matrix built once
 * in init. a unpacks r, g, b and alpha with t_2 and passes each color channel through source.p.g.
 * It then multiplies by adaptationMatrix, passes the results through target.m.g and repacks them
 * with M_2.b and target, leaving alpha untouched.
 */
package colorspace

import p0.M_2
import p0.t_2
import colorspace.a_2
import colorspace.g_2
import colorspace.j
import colorspace.q_2

class ChromaticAdaptedSpace(val source: q_2, val target: q_2, renderIntent: Int) :
    g_2(target, source, target, null) {
    /**
     * Stored column-major: the entry in row i, column k sits at index k * 3 + i. This is why a
     * reads m[1 * 3] as green's weight in the red output; with 1 at indices 0, 4 and 8 and 0
     * elsewhere, tr equals r.
     */
    val adaptationMatrix: FloatArray

    override fun a(v: Long): Long {
        var r = t_2.i(v)
        var g = t_2.h(v)
        var b = t_2.f(v)
        val a = t_2.e(v)

        r = source.p.g(r.toDouble()).toFloat()
        g = source.p.g(g.toDouble()).toFloat()
        b = source.p.g(b.toDouble()).toFloat()

        val m = adaptationMatrix

        val tr = m[0] * r + m[1 * 3] * g + m[2 * 3] * b
        val tg = m[1] * r + m[1 * 3 + 1] * g + m[2 * 3 + 1] * b
        val tb = m[2] * r + m[1 * 3 + 2] * g + m[2 * 3 + 2] * b

        r = target.m.g(tr.toDouble()).toFloat()
        g = target.m.g(tg.toDouble()).toFloat()
        b = target.m.g(tb.toDouble()).toFloat()

        return M_2.b(r, g, b, a, target)
    }

    init {
        var srcTransform = source.i
        var dstInverse = target.j_2
        val d =
            if (j.d(source.d, target.d))
                j.h(dstInverse, srcTransform)
            else {
                val srcWhitePoint = source.d.a()
                val dstWhitePoint = target.d.a()
                val referenceWhitePoint = j.b
                val referenceXyz = j.e
                val adaptation = a_2.b.a

                if (!j.d(source.d, referenceWhitePoint)) {
                    val XYZWhitePoint = referenceXyz.copyOf(3)
                    val srcAdaptationMatrix = j.c(
                        adaptation,
                        srcWhitePoint,
                        XYZWhitePoint
                    )
                    srcTransform = j.h(srcAdaptationMatrix, srcTransform)
                }

                // Destination XYZ -> destination RGB
                if (!j.d(target.d, referenceWhitePoint)) {
                    val XYZWhitePoint = referenceXyz.copyOf(3)
                    val m2 = j.c(
                        adaptation,
                        dstWhitePoint,
                        XYZWhitePoint
                    )
                    val m3 = j.h(m2, target.i)
                    dstInverse = j.g(m3)
                }

                val m1 =
                    if (renderIntent == 3) {
                        val ratio = floatArrayOf(
                            srcWhitePoint[0] / dstWhitePoint[0],
                            srcWhitePoint[1] / dstWhitePoint[1],
                            srcWhitePoint[2] / dstWhitePoint[2]
                        )
                        j.i(ratio, srcTransform)
                    } else
                        srcTransform
                j.h(dstInverse, m1)
            }

        adaptationMatrix = d
    }
}
