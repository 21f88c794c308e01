package com.midedor.app

import com.midedor.shared.domain.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.context.GlobalContext

/**
 * Session refresh run by MainActivity.onResume when the app comes back after at least a minute.
 */
object AppSession {
    /** Time of the last refresh; 0 until the first one. */
    @Volatile
    var lastActive: Long = 0L

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Refreshes the token pair; without a stored session the repository returns a failure. */
    suspend fun refresh() {
        lastActive = System.currentTimeMillis()
        GlobalContext.getOrNull()?.getOrNull<AuthRepository>()?.refresh()
    }
}
