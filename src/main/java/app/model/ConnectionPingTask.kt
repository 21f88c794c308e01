/*
 * Reports one timed connection step to the MetricsBatcher that Koin supplies, as a ClientPerfEntry
 * whose event name depends on variant.
 */
package app.model

import admin.AdminPanel
import app.metrics.ClientPerfEntry
import app.metrics.MetricsBatcher
import com.midedor.app.MidedorApp
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext

class ConnectionPingTask(private val koin: KoinApplication, private val app: MidedorApp, private val variant: Int) {
    suspend operator fun invoke(ms: Long, ok: Boolean) {
        // Any failure in the lookup or the enqueue is dropped, so reporting never throws to the
        // caller.
        try {
            val batcher = GlobalContext.get().get<MetricsBatcher>()
            // Variant 0 reports the socket connect, any other the token refresh.
            val event = when (variant) {
                0 -> "wsConnect"
                else -> "tokenRefresh"
            }
            // The duration is clamped to 0..600000 ms before the Int conversion: 750000 becomes
            // 600000, and -5 becomes 0.
            batcher.enqueue(ClientPerfEntry(event, null, AdminPanel.collectIntermediate(app), ms = ms.coerceIn(0L, 600000L).toInt(), success = ok))
        } catch (ignored: Throwable) {
        }
    }
}
