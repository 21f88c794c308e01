package app.websocket

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun WebSocketClient.StartCoroutine() {
    connectMutex.withLock {
        // Tear down any live session before starting a fresh loop.
        tearDownSession()
        lastDialTimeMs = 0

        // Only the launch happens under connectMutex. The loop itself runs on scope after the lock
        // is released.
        loopJob = scope.launch { ConnectTask() }
        ensureFlushJob()
    }
}
