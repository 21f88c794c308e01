package app.log

class CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Reporting failures are swallowed so that chaining to the previous handler always runs.
        try {
            val payload = CrashReporter.buildThrowablePayload(e, fatal = true, context = emptyMap())
            CrashReporter.enqueueOrSend(payload)
        } catch (ignored: Throwable) {
            // Ignore errors during crash handling
        }
        // Chain to the previously installed handler
        CrashReporter.previousHandler?.uncaughtException(t, e)
    }
}
