package app.log

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.Json
import java.io.File
import java.util.ArrayDeque

internal object DebugLog {

    private const val MAX_ENTRIES = 500
    private const val FLUSH_DELAY_MS = 2000L

    /** In-memory ring buffer of recent entries. */
    val entries = ArrayDeque<DebugLogEntry>(MAX_ENTRIES + 1)

    /** Lock for all reads/writes to [entries]. */
    val lock = Any()

    /**
     * Debouncing handler — flushes the in-memory buffer to disk
     * [FLUSH_DELAY_MS] after the last logged entry.
     */
    private val flushHandler: Handler by lazy {
        // Flushes run on the main thread, whatever thread called log.
        Handler(Looper.getMainLooper())
    }

    val json = Json {
        prettyPrint = false
        encodeDefaults = true
    }

    /** Crash ring-buffer file; flushing is scheduled only while it is set. */
    @Volatile
    var crashLogFile: File? = null

    /**
     * Append a log entry. Safe to call from any thread.
     *  - URIs, paths, e-mails, phone numbers and tokens are redacted.
     *  - Appended to the ring buffer (max [DebugLog.MAX_ENTRIES] entries).
     *  - A disk flush is scheduled when [crashLogFile] is set.
     */
    fun log(category: LogCategory, message: String) {

        val ts = System.currentTimeMillis()
        // URI rules run before the path rule, so the scheme survives. The phone rule catches any
        // run of eight or more digit-like characters, so a number such as 1234567890 becomes
        // <phone>.
        val safeMsg = message
            .replace(Regex("content://\\S+"), "content://<redacted>")
            .replace(Regex("file://\\S+"), "file://<redacted>")
            .replace(Regex("/(?:data/user|data/data|storage|sdcard)/\\S+"), "<path>")
            .replace(
                Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"),
                "<email>",
            )
            .replace(Regex("\\+?\\d[\\d()\\-\\s]{6,}\\d"), "<phone>")
            // Auth tokens.
            .replace(Regex("(?i)(bearer\\s+)[A-Za-z0-9._\\-]{12,}"), "$1<token>")
            .replace(Regex("(?i)(token=)[A-Za-z0-9._\\-]{12,}"), "$1<token>")
        val entry = DebugLogEntry(ts = ts, category = category, message = safeMsg)

        synchronized(lock) {
            entries.addLast(entry)
            // Drops the oldest entry, so at most 500 entries are ever held.
            if (entries.size > MAX_ENTRIES) {
                entries.pollFirst()
            }
        }

        if (crashLogFile != null) {
            // Clears every pending message on this handler, restarting the 2000 ms timer.
            // Continuous logging therefore postpones the flush.
            flushHandler.removeCallbacksAndMessages(null)
            flushHandler.postDelayed({ flushToDiskSync() }, FLUSH_DELAY_MS)
        }
    }

}
