/*
 * Asks the ChunkedUploadService from Koin for a re-signed originalUrl and passes a non-null result
 * to E6.l_2.G1 with 40. Any exception is logged and yields null.
 */
package app.media

import android.util.Log
import app.api.ChunkedUploadService
import org.koin.java.KoinJavaComponent

internal suspend fun resignMedia(originalUrl: String): String? =
    try {
        val svc = KoinJavaComponent.getKoin().get<ChunkedUploadService>()
        svc.resignMedia(originalUrl)?.also { E6.l_2.G1(40, it) }
    } catch (e: Exception) {
        Log.w("ExoResign", "resignMedia failed: ${e.message}")
        null
    }
