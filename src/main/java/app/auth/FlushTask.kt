package app.auth

import W.e0_2

/**
 * Collects the owner's flow into a fresh list through [ForwardMessageAction].
 */
class FlushTask(
    private val owner: ThemePreference,
    private val event: e0_2
) {

    suspend fun run() {
        // Each run builds its own list, so results never carry over between runs.
        val messages = ArrayList<Any?>()

        val forwardTask = owner.executor
        val forwardAction = ForwardMessageAction(messages, type = 0, event)

        forwardTask.k(forwardAction)
    }
}
