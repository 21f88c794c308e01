/*
 * Holds recent breadcrumb strings behind a shared lock and returns them as one text block.
 */
package app.log

import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Locale

object BreadcrumbBuffer {
    val breadcrumbs = ArrayDeque<String>(30)

    val lock = Any()

    val timeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withLocale(Locale.US)

    /**
     * Joins under the lock with newlines; an empty deque gives an empty string.
     */
    fun getBreadcrumbs(): String = synchronized(lock) { breadcrumbs.joinToString("\n") }
}
