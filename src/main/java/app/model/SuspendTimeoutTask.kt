/*
 * Suspending wrapper whose run returns TraceStepRunner.currentTraceTag().
 */
package app.model

import app.log.TraceStepRunner

class SuspendTimeoutTask {
    suspend fun run() = TraceStepRunner.currentTraceTag()
}
