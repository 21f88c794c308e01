/*
 * Refreshes the auth session under VideoCacheManager.lock, so concurrent callers wait and reuse
 * one successful refresh.
 */
package app.media

import android.util.Log
import app.auth2.AuthRepository
import app.auth2.AuthRepositoryImpl
import kotlinx.coroutines.sync.withLock
import org.koin.java.KoinJavaComponent

internal suspend fun refreshTokenCoroutine(lastWipeMs: Long): Boolean =
    VideoCacheManager.lock.withLock {
        // Double-check inside lock — another thread may have just refreshed
        if (VideoCacheManager.lastWipeMs > lastWipeMs) return@withLock true
        val ok =
            try {
                val repo = KoinJavaComponent.getKoin().get<AuthRepository>()
                (repo as AuthRepositoryImpl).refreshSession().isSuccess
            } catch (e: Exception) {
                Log.w("ExoTokenFactory", "refresh failed: ${e.message}")
                false
            }
        if (ok) {
            VideoCacheManager.lastWipeMs = System.currentTimeMillis()
        }
        ok
    }
