/*
 * Adapts an untyped four-argument call by variant: 0 forwards to MidedorApp.logJobRetry, and the
 * others only cast their arguments.
 */
package app.model

import com.midedor.app.MidedorApp

class DispatchFunction4(val variant: Int) : Function4<Any?, Any?, Any?, Any?, Any?> {
	override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
		// Each variant casts p1 first, so a wrong first argument throws before any dispatch.
		val label = p1 as String
		return when (variant) {
			0 -> MidedorApp.logJobRetry(label, p2 as Int, p3 as String, p4 as Long)
			// No-op callbacks: the arguments are only type-checked.
			1 -> {
				p2 as Int
				p3 as String
				p4 as Long
				Unit
			}
			else -> {
				p2 as String
				p3 as Int
				p4 as Long
				Unit
			}
		}
	}
}
