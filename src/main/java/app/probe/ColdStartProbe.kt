package app.probe

// Runs the bootstrap probe once for a cold start.
class ColdStartProbe {
    suspend fun run() {
        // The "cold-start" label is the only thing that differs from the foreground probe.
        ConnectionBootstrap.markSeen("cold-start")
    }
}
