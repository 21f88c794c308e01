/*
 * Counts elapsed seconds into a shared long state and calls onFinished once the count reaches 60,
 * then ends the loop.
 */
package app.chat.ui3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

@Composable
fun CountdownEffect(
    timerState: MutableLongState,
    onFinished: () -> Unit,
) {
    // Keyed on Unit, so recomposition neither restarts the loop nor swaps in a newer onFinished.
    LaunchedEffect(Unit) {
        // tick once per second until 60 seconds have passed
        while (true) {
            delay(1000L)
            timerState.longValue = timerState.longValue + 1
            // The check follows the increment, so a state starting at 60 still waits one second,
            // reaches 61 and finishes.
            if (timerState.longValue >= 60) {
                onFinished()
                return@LaunchedEffect
            }
        }
    }
}
