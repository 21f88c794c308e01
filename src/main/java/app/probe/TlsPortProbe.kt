/*
 * Starts both port checks in the given scope so they run at the same time, waits for each, and
 * logs the outcome when debug logging is on. It returns the two flags as a ReactionToggleAction.
 */
package app.probe

import app.log.DebugLog
import app.log.AppLog
import app.log.LogCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Probes TLS on :443 and :8443 in parallel and reports which of them answered.
class TlsPortProbe {
    suspend fun run(scope: CoroutineScope): ReactionToggleAction {
        val tls443Probe = scope.async { Tls443Probe().run(this) }
        val tls8443Probe = scope.async { Tls8443Probe().run(this) }
        // Awaiting the 443 result first does not make the checks run one after the other, since
        // both are already running.
        val tls443Reachable = tls443Probe.await()
        val tls8443Reachable = tls8443Probe.await()
        if (DebugLog.enabled) {
            AppLog.log(LogCategory.CONNECTION, "STARTUP-PROBE tls-443 ${if (tls443Reachable) "ok" else "FAIL"}")
            AppLog.log(LogCategory.CONNECTION, "STARTUP-PROBE tls-8443 ${if (tls8443Reachable) "ok" else "FAIL"}")
        }
        return ReactionToggleAction(tls443Reachable, tls8443Reachable)
    }
}
