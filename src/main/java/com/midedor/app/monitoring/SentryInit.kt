package com.midedor.app.monitoring

import android.content.Context
import android.util.Log
import io.sentry.Breadcrumb
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid

/**
 * Text-PII scrubber for the Sentry capture sink.
 *
 * This shim sets up `beforeSend` / `beforeBreadcrumb` transforms so that
 * captured exception values, messages, extras and breadcrumbs get scrubbed
 * of SQL parameter tuples / emails / phone numbers / JWT tokens before
 * leaving the device.
 */
object SentryInit {

    // Sentry DSN; leave blank to no-op init.
    private const val SENTRY_DSN = ""

    private val DETAIL_CLAUSE = Regex("""\s*DETAIL:[^\n]*""")
    private val KEY_VALUE_TUPLE = Regex("""Key \([^)]*\)=\([^)]*\)""")
    private val EMAIL_PATTERN = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Needs at least 10 characters: a digit, 8 or more digits or separators, then a digit. "+7
     * (912) 345-67-89" becomes "<phone>".
     */
    private val PHONE_PATTERN = Regex("""\+?\d[\d\s().\-]{8,}\d""")
    private val JWT_PATTERN = Regex("""eyJ[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]{10,}\.[A-Za-z0-9_\-]{10,}""")

    private var initialized = false

    fun init(context: Context) {
        // The flag is set only after a successful init, so a call after a failed or skipped init
        // tries again.
        if (initialized) return
        if (SENTRY_DSN.isBlank()) {
            Log.i("SentryInit", "DSN not configured — skipping init")
            return
        }
        try {
            SentryAndroid.init(context) { options ->
                options.dsn = SENTRY_DSN
                options.environment = "debug"
                options.release = "1.0.111-136"

                // Performance — low default sample rate.
                options.tracesSampleRate = 0.1

                // Never attach default PII automatically.
                options.isSendDefaultPii = false

                // Returning null here drops the event, so it is never sent or mirrored.
                options.setBeforeSend { event, _ ->
                    // Drop events that could not be scrubbed rather than leak them.
                    val scrubbed = scrubPii(event) ?: return@setBeforeSend null

                    // Mirror the scrubbed event into CrashReporter.
                    CrashReporter.captureSentryEvent(
                        scrubbed.exceptions?.firstOrNull()?.type ?: "SentryEvent",
                        scrubbed.exceptions?.firstOrNull()?.value ?: "",
                        scrubbed.level?.name?.equals("fatal", ignoreCase = true) == true
                    )
                    scrubbed
                }

                options.setBeforeBreadcrumb { breadcrumb, _ ->
                    scrubBreadcrumb(breadcrumb)
                }
            }
            initialized = true
        } catch (t: Throwable) {
            Log.w("SentryInit", "init skipped: ${t.message}")
        }
    }

    /** Returns a scrubbed copy of [input]. */
    private fun scrubString(input: String?): String? {
        // Null and empty input are returned unchanged.
        if (input.isNullOrEmpty()) return input
        return input
            .replace(DETAIL_CLAUSE, "")
            .replace(KEY_VALUE_TUPLE, "Key (***)=(***)")
            .replace(EMAIL_PATTERN, "<email>")
            .replace(PHONE_PATTERN, "<phone>")
            .replace(JWT_PATTERN, "<jwt>")
    }

    /**
     * Mutates the event in place and returns the same instance. Any exception drops the whole
     * event.
     */
    private fun scrubPii(event: SentryEvent): SentryEvent? {
        return try {
            event.exceptions?.forEach { ex ->
                ex.value?.let { ex.value = scrubString(it) }
            }
            event.message?.let { msg ->
                msg.formatted = scrubString(msg.formatted)
                msg.message = scrubString(msg.message)
            }
            // These user fields are cleared whatever their content.
            event.user?.apply {
                email = null
                ipAddress = null
                username = null
            }
            // Scrub extras map entries, then clear and re-populate the event's extras.
            event.extras?.let { extras ->
                val mutable = extras.mapValues { (_, v) ->
                    (v as? String)?.let { scrubString(it) } ?: v
                }
                // The scrubbed copy is taken first, because clearing would otherwise lose the
                // values. Entries with null values are not re-added.
                event.extras?.clear()
                mutable.forEach { (k, v) -> if (v != null) event.setExtra(k, v) }
            }
            event
        } catch (t: Throwable) {
            Log.w("SentryInit", "scrub failed, dropping event: ${t.message}")
            null
        }
    }

    /**
     * Any exception discards the breadcrumb instead of sending it unscrubbed.
     */
    private fun scrubBreadcrumb(breadcrumb: Breadcrumb): Breadcrumb? {
        return try {
            breadcrumb.message?.let { breadcrumb.message = scrubString(it) }
            // Sentry Breadcrumb.getData() returns a live MutableMap; clear and
            // re-populate in place.
            val data = breadcrumb.data
            // The copy must exist before data.clear() below.
            val scrubbed = data.mapValues { (_, v) ->
                (v as? String)?.let { scrubString(it) } ?: v
            }
            data.clear()
            scrubbed.forEach { (k, v) -> if (v != null) breadcrumb.setData(k, v) }
            breadcrumb
        } catch (_: Throwable) {
            null
        }
    }
}
