/*
 * Releases compression resources when invoked, and ignores the cause it is given. The shared
 * cleanup runs at once on the calling thread, while the encoder step and input deletion are posted
 * to the given looper and run later.
 */
package app.chat.media

import a3.j0_2
import android.os.Handler
import android.os.Looper
import app.log.EventLog
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Обработчик отмены сжатия: освобождает ресурсы, на потоке looper отменяет кодировщик
 * и удаляет входной файл, пишет событие.
 */
internal class CompressCancelHandler(
    private val looper: Looper,
    private val handler: Handler,
    private val outputRef: Ref.ObjectRef<File?>,
    private val resultRef: Ref.ObjectRef<String?>,
    private val encoder: j0_2,
    private val inputFile: File
) : (Throwable?) -> Unit {
    override operator fun invoke(cause: Throwable?) {
        MessagesLoadedAction.cleanup(handler, outputRef, resultRef)
        Handler(looper).post {
            // Each step has its own catch, so a throw from the encoder does not stop the input
            // file from being deleted.
            try { encoder.b() } catch (_: Exception) {}
            try { inputFile.delete() } catch (_: Exception) {}
        }
        EventLog.logInfo("compress_cancelled", emptyMap())
    }
}
