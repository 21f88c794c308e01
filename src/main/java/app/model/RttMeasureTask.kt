/*
 * Reports a duration as a successful wsRtt entry to the MetricsBatcher that Koin supplies.
 */
package app.model

import admin.AdminPanel
import app.metrics.ClientPerfEntry
import app.metrics.MetricsBatcher
import com.midedor.app.MidedorApp
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext

class RttMeasureTask(private val koin: KoinApplication, private val app: MidedorApp) {
    suspend operator fun invoke(ms: Long) {
        try {
            val batcher = GlobalContext.get().get<MetricsBatcher>()
            // ms is clamped to 0..600000 before the Int conversion. Lookup or enqueue failures are
            // swallowed.
            batcher.enqueue(ClientPerfEntry("wsRtt", null, AdminPanel.collectIntermediate(app), ms = ms.coerceIn(0L, 600000L).toInt(), success = true))
        } catch (ignored: Throwable) {
        }
    }
}
