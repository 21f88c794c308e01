/*
 * Collects node.o.a into an AuthEventCollector built from the node, 11 and the caller's scope.
 */
package R

import androidx.compose.material.ripple.RippleNode
import app.auth.AuthEventCollector
import kotlinx.coroutines.CoroutineScope

class RippleInvalidateJob(private val node: RippleNode) {

	suspend operator fun invoke(scope: CoroutineScope) {

		node.o.a.collect(AuthEventCollector(this@RippleInvalidateJob.node, 11, scope))

	}

}
