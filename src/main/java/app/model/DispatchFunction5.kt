/*
 * Routes an untyped five-argument call by variant. 0 goes to logNetworkResponse and 1 goes to
 * logOsBoundary. 2 and any other value only cast their arguments, so wrongly typed arguments still
 * throw.
 */
package app.model

import com.midedor.app.MidedorApp

class DispatchFunction5(val variant: Int) : Function5<Any?, Any?, Any?, Any?, Any?, Any?> {
	override fun invoke(
		p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?,
	): Any? =
		when (variant) {
			0 -> MidedorApp.logNetworkResponse(p1 as String, p2 as String, p3 as Int, p4 as Long, p5 as Long)
			1 -> MidedorApp.logOsBoundary(p1 as String, p2 as String, p3 as String, p4 as Int, p5 as String)
			// No-op callbacks: the arguments are only type-checked.
			2 -> {
				p1 as String
				p2 as String
				p3 as Int
				p4 as Long
				p5 as Long
				Unit
			}
			else -> {
				p1 as String
				p2 as String
				p3 as String
				p4 as Int
				p5 as String
				Unit
			}
		}
}
