package app.chat.media

import a3.j0_2
import android.os.Handler
import app.log.EventLog
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

/**
 * Сторож таймаута сжатия: если продолжение ещё активно — пишет событие, освобождает ресурсы,
 * отменяет кодировщик, удаляет входной файл и возобновляет продолжение с null.
 */
internal class CompressWatchdog(
    private val continuation: CancellableContinuation<String?>,
    private val encoder: j0_2,
    private val inputFile: File,
    private val handler: Handler,
    private val outputRef: Ref.ObjectRef<File?>,
    private val resultRef: Ref.ObjectRef<String?>
) : Runnable {
    override fun run() {
        // Guards against resuming a continuation that already resumed, which would throw.
        if (continuation.isActive) {
            // The 180_000 logged is a fixed value, not a measured time.
            EventLog.writeEvent("compress_watchdog_timeout", "warn", mapOf(Pair("elapsed_ms", 180_000L)))
            MessagesLoadedAction.cleanup(handler, outputRef, resultRef)
            try { encoder.b() } catch (_: Exception) {}
            try { inputFile.delete() } catch (_: Exception) {}
            // Resumes with null, so a timed-out compression yields no output path.
            continuation.resumeWith(Result.success(null))
        }
    }
}
