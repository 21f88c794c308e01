package com.midedor.shared.jobs

/**
 * Holds whether the app is currently in the foreground.
 */
object ForegroundStateHolder {
    /**
     * Volatile so writes from one thread are visible to other threads.
     */
    @Volatile
    var isForeground: Boolean = false
}
