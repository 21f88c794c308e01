package com.midedor.app.monitoring

import com.midedor.shared.cache.CacheScreen
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide connectivity observer for the authenticated app.
 *
 * Holds a boolean flag the UI can render as a connection-problem banner:
 * [noteFailure] raises it, [noteSuccess] and [resetNetwork] clear it.
 */
object ConnectionStatus {
    /**
     * Starts false, so there is no banner until a failure is noted. StateFlow ignores equal
     * values, so repeated noteFailure calls emit only once.
     */
    private val _serverUnreachable = MutableStateFlow(false)
    val serverUnreachable: StateFlow<Boolean> = _serverUnreachable.asStateFlow()

    /** Callback invoked by [resetNetwork] before the flag is cleared. */
    @Volatile
    var onResetNetwork: (() -> Unit)? = null

    /** Recovery hook that re-fetches whichever screen is currently visible. */
    @Volatile
    var screenRevalidate: (suspend () -> Unit)? = null

    /** Current screen the user is on. */
    @Volatile
    var currentScreen: CacheScreen = CacheScreen.CHAT_LIST

    /** Marks the server as unreachable. */
    fun noteFailure() {
        _serverUnreachable.value = true
    }

    /** Marks the server as reachable again. */
    fun noteSuccess() {
        _serverUnreachable.value = false
    }

    /**
     * Manual escape hatch: runs the wired [onResetNetwork] callback and clears
     * the banner flag.
     */
    fun resetNetwork() {
        // The callback runs before the flag is cleared, so observers still see true while it runs.
        // If it throws, the flag stays set.
        onResetNetwork?.invoke()
        _serverUnreachable.value = false
    }
}
