package app.hash

import A0.O
import A0.o_2
import kotlinx.coroutines.delay

class DelayedResumeJob(  val delayMillis: Long,
                        val owner: O  ) {

    // Waits for the delay, then fails the owner's pending continuation
    suspend fun run() {
        val self = this
        delay(self.delayMillis - 1L)
        delay(1L)
        // Does nothing when the owner has no pending continuation.
        self.owner.q?.resumeWith(Result.failure(o_2(self.delayMillis)))
    }
}
