package app.probe

// Runs the bootstrap probe again when the app returns to the foreground.
class ForegroundProbe {
    suspend fun run() {
        // Same call as the cold-start probe, made again with the "foreground" label.
        ConnectionBootstrap.markSeen("foreground")
    }
}
