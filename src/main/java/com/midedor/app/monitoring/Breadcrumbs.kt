package com.midedor.app.monitoring

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Locale

/**
 * In-memory ring buffer of the last N user actions ("opened chat-list",
 * "tapped EditProfile", …). On crash the report bundles these so we get
 * context about what the user was doing.
 *
 * Hard-capped to avoid unbounded growth in long-running sessions.
 */
object Breadcrumbs {

    private const val CAPACITY = 30
    private val buffer = ArrayDeque<String>(CAPACITY)
    private val lock = Any()
    private val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withLocale(Locale.US)

    fun record(tag: String) {
        // The timestamp is formatted outside the lock, so the critical section only touches the
        // deque.
        val ts = LocalTime.now().format(formatter)
        val entry = "$ts $tag"
        synchronized(lock) {
            // Evicts the oldest entry before adding, so the deque never exceeds CAPACITY. With 30
            // held, the 31st record drops the first.
            if (buffer.size >= CAPACITY) buffer.pollFirst()
            buffer.addLast(entry)
        }
    }

    fun snapshot(): String = synchronized(lock) { buffer.joinToString("\n") }

    fun clear() {
        synchronized(lock) { buffer.clear() }
    }
}
