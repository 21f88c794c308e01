package com.midedor.app.notification

import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground-only presence loop: while the app is in front and a user is signed in, the profile
 * is re-read once a minute, which keeps the server's view of the session current. Started on
 * process ON_START and stopped on ON_STOP by JobAppLifecycle.
 */
object Heartbeat {
    private const val INTERVAL_MS = 60_000L

    @Volatile
    private var loopJob: Job? = null

    fun startPeriodicLoop(scope: CoroutineScope, authRepository: AuthRepository) {
        loopJob?.cancel()
        loopJob = scope.launch {
            while (isActive) {
                if (authRepository.isLoggedIn()) authRepository.refreshUserStatus()
                delay(INTERVAL_MS)
            }
        }
    }

    fun stopPeriodicLoop() {
        loopJob?.cancel()
        loopJob = null
    }
}
