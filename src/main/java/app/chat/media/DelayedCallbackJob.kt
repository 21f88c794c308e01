/*
 * Cancelling the coroutine during the delay skips the dispatch, because delay throws on
 * cancellation.
 */
package app.chat.media

import kotlinx.coroutines.delay

/** Ждёт 3 с, затем вызывает dispatchPendingToken(). */
internal class DelayedCallbackJob(
    private val helper: SignInHelper
) {
    suspend fun run() {
        delay(3000L)
        helper.dispatchPendingToken()
    }
}
