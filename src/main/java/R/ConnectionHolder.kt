/*
 * Holds animated x, y and radius values, busy and failed flags and the current source for one
 * connection. connect drops the source when disabled, sets busy, then suspends on mutex until
 * other code completes it. After that it clears source, previousSource and anchor and resets busy.
 */
package R

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import position.SourceRef

class ConnectionHolder(var source: SourceRef?, val threshold: Float, val enabled: Boolean) {

	val xOffset = Animatable(0f)
	val yOffset = Animatable(0f)
	val radiusValue = Animatable(0f)
	val mutex = CompletableDeferred<Unit>(null)
	val busy = mutableStateOf(false)
	val failed = mutableStateOf(false)

	var previousSource: SourceRef? = null
	var anchor: Float? = null

	// Runs the first phase, marks the holder busy, waits for the signal, then runs the last phase.
	suspend fun connect() {

		coroutineScope {

			val connection = this@ConnectionHolder

			source = if (connection.enabled) connection.source else null

		}
		busy.value = true
		// If mutex is never completed, connect stays suspended here and busy remains true.
		mutex.await()
		coroutineScope {

			val connection2 = this@ConnectionHolder
			connection2.source = null
			connection2.previousSource = null
			connection2.anchor = null
			connection2.busy.value = false

		}

	}

}
