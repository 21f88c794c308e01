/*
 * Keeps probing both TLS ports in the background until the scope is cancelled, a port is chosen
 * elsewhere, or a probe succeeds. ConnectionBootstrap.portResetState of -1 means no port is chosen
 * yet. Each round waits a jittered delay, then asks TlsPortProbe for both ports. On success it
 * records the result and sets the active port through ConnectionBootstrap. The recovering flag is
 * cleared however the loop ends.
 */
package app.probe

import android.support.v4.media.session.b_2
import app.log.DebugLog
import app.log.AppLog
import app.log.LogCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToLong
import kotlin.random.Random

// Re-probes periodically while no port has been chosen yet.
class ReprobeLoop {
    suspend fun run(scope: CoroutineScope) {
        try {
            while (scope.isActive && ConnectionBootstrap.portResetState == -1) { // stops once a port has been set
                // Jittered wait of 12..20 seconds between re-probes.
                val delayMs = (Random.nextDouble() * 8000L).roundToLong() + 12000L
                delay(delayMs)
                // Another path may set the port during the wait, so checking again skips a
                // needless probe.
                if (ConnectionBootstrap.portResetState != -1) break
                if (DebugLog.enabled) {
                    AppLog.log(LogCategory.CONNECTION, "STARTUP-PROBE start host=probe.example")
                }
                val reprobe = coroutineScope { TlsPortProbe().run(this) }
                val tls443Reachable = reprobe.tls443Reachable
                val tls8443Reachable = reprobe.tls8443Reachable
                if (tls443Reachable || tls8443Reachable) {
                    // Port 443 wins when both answer, so true and true give 443.
                    val reprobePort = if (tls443Reachable) 443 else 8443
                    b_2.h(tls443Reachable, tls8443Reachable)
                    ConnectionBootstrap.recordProbeResult("reprobe-recovered", reprobe, reprobePort)
                    ConnectionBootstrap.setActivePort(reprobePort)
                    return
                }
                if (DebugLog.enabled) {
                    AppLog.log(LogCategory.CONNECTION, "BOOTSTRAP reprobe → still offline")
                }
            }
        } finally {
            ConnectionBootstrap.recovering = false
        }
    }
}
