package com.midedor.shared.jobs

/**
 * Holds whether the app is currently in the foreground.
 */
actual object ForegroundStateHolder {
    /**
     * Volatile so writes from one thread are visible to other threads.
     */
    @Volatile
    actual var isForeground: Boolean = false
}
