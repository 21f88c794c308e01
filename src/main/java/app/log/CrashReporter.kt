package app.log

import android.os.Build
import android.util.Log
import app.jobs.CrashReportJob
import app.lifecycle.JobManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Crash reporter. Builds scrubbed JSON payloads for exceptions and hands them
 * to the job sink, or POSTs them directly when no sink is set.
 */
object CrashReporter {

    /** Previously installed handler — chained to after we extract the stack. */
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** Scrubber patterns applied to text fields before giving the payload
     *  to the uploader. */
    private val emailPattern = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
    /**
     * Matches +7 or 8 followed by exactly ten digits with no separators. It is unanchored, so it
     * can also hit inside a longer run of digits.
     */
    private val phonePattern = Regex("(?:\\+7|8)\\d{10}")
    /**
     * Three dot-separated base64url segments of at least 10 characters each, the first starting
     * with eyJ.
     */
    private val jwtPattern = Regex("eyJ[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}")
    /**
     * Group 1 keeps the "authorization: bearer " prefix; only the token itself is replaced.
     */
    private val bearerPattern = Regex("(?i)(authorization:\\s*bearer\\s+)\\S+")

    /**
     * Destination for fully-built payloads. When null, payloads are sent
     * directly. Volatile so the writer thread and the installing thread
     * don't race on reads.
     */
    @Volatile
    var reportSink: JobManager? = null

    /**
     * Sent as is in every payload, including while still empty.
     */
    @Volatile
    var installId: String = ""

    /**
     * 21 is only the initial capacity, not a size bound. Read under breadcrumbLock.
     */
    val breadcrumbQueue = ArrayDeque<Breadcrumb>(21)

    val breadcrumbLock = Any()

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * The client is created on the first direct send only.
     */
    val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    /**
     * Build the wire payload:
     *   { platform, appVersion, buildNumber, deviceModel, osVersion,
     *     errorType, message, stack, fatal, installId, breadcrumbs, context }
     *
     * The [errorType] and [message] come from the caller. Recent breadcrumbs
     * are placed in front of [stackTrace].
     */
    fun buildPayload(
        errorType: String,
        message: String,
        fatal: Boolean,
        context: Map<String, String>,
        stackTrace: String?,
    ): JSONObject {
        val obj = JSONObject().apply {
            put("platform", "android")
            put("appVersion", "1.0.211")
            put("buildNumber", "237")
            put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("errorType", errorType.take(500))
            // Message is scrubbed and capped at 2000 characters. Stack text is scrubbed by the
            // caller, not here.
            put("message", scrub(message).take(2000))
            // Append breadcrumbs to payload body so server sees recent context
            val crumbs = BreadcrumbBuffer.getBreadcrumbs()
            // With both parts present, this yields the breadcrumbs header, the crumbs, a blank
            // line, the STACK header and then the stack. If neither is present, the "stack" key is
            // omitted.
            val stackWithCrumbs = buildString {
                if (crumbs.isNotEmpty()) {
                    append("=== BREADCRUMBS (last 30) ===\n")
                    append(crumbs)
                    if (!stackTrace.isNullOrEmpty()) append("\n\n=== STACK ===\n")
                }
                if (!stackTrace.isNullOrEmpty()) append(stackTrace)
            }
            if (stackWithCrumbs.isNotEmpty()) {
                // The cap applies after the crumbs are prepended, so long breadcrumbs cut the tail
                // of the stack.
                put("stack", stackWithCrumbs.take(40_000))
            }
            put("fatal", fatal)
            put("installId", installId)
            // Append breadcrumbs to crash report body
            val recentCrumbs = synchronized(breadcrumbLock) { breadcrumbQueue.toList() }
            if (recentCrumbs.isNotEmpty()) {
                put("breadcrumbs", JSONArray().apply {
                    recentCrumbs.forEach { b ->
                        put(JSONObject().apply {
                            put("screen", b.screen)
                            put("ts", dateFormat.format(Date(b.timestampMs)))
                            put("lifecycle", b.lifecycleState)
                            // "prev" is omitted when there is no previous screen.
                            b.previousScreen?.let { put("prev", it) }
                        })
                    }
                })
            }
            if (context.isNotEmpty()) {
                val ctx = JSONObject()
                // At most 10 context keys.
                for ((k, v) in context.entries.take(10)) {
                    ctx.put(
                        k.take(64),
                        scrub(v).take(256),
                    )
                }
                put("context", ctx)
            }
        }
        return obj
    }

    /**
     * Convenience: build payload from a Throwable. Formats the stack trace
     * via android.util.Log.getStackTraceString.
     */
    fun buildThrowablePayload(
        throwable: Throwable,
        fatal: Boolean,
        context: Map<String, String>,
    ): JSONObject = buildPayload(
        errorType = throwable.javaClass.name,
        message = scrub(throwable.message ?: "").take(2000),
        fatal = fatal,
        context = context,
        stackTrace = scrub(Log.getStackTraceString(throwable).take(40_000)),
    )

    /**
     * Enqueue or send. Prefers reportSink when set; falls back to a direct
     * OkHttp POST when it is null or enqueueing fails.
     */
    fun enqueueOrSend(payload: JSONObject) {
        // The volatile is read once, so a concurrent reset can't null the sink between the check
        // and enqueue.
        val sink = reportSink
        if (sink == null) {
            sendDirect(payload)
            return
        }
        try {
            if (sink.enqueue(CrashReportJob(payload.toString())) < 0) sendDirect(payload)
        } catch (e: Throwable) {
            Log.w("CrashReporter", "enqueue failed, falling back to direct send: ${e.message}")
            sendDirect(payload)
        }
    }

    /**
     * Scrub PII-looking substrings.
     */
    fun scrub(s: String): String {
        if (s.isEmpty()) return s
        var r = s
        // Bearer runs before jwt, so a JWT after "bearer" becomes <token>. Email runs before
        // phone.
        r = bearerPattern.replace(r) { m -> m.groupValues[1] + "<token>" }
        r = jwtPattern.replace(r) { _ -> "<jwt>" }
        r = emailPattern.replace(r) { _ -> "<email>" }
        r = phonePattern.replace(r) { _ -> "<phone>" }
        return r
    }

    /**
     * Direct OkHttp POST fallback.
     */
    fun sendDirect(payload: JSONObject) {
        // Never throws, because it runs inside the uncaught-exception handler.
        try {
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url("https://reports.example/api/v1/crash-reports")
                .post(body)
                .header("Accept", "application/json")
                .build()
            // Synchronous call on a worker thread; the calling thread waits until the response arrives or fails.
            val worker = Thread {
                try {
                    httpClient.value.newCall(req).execute().use { resp ->
                        if (resp.code !in 200..299) Log.w("CrashReporter", "sendDirect failed: HTTP ${resp.code}")
                    }
                } catch (e: Throwable) {
                    Log.w("CrashReporter", "sendDirect error: ${e.message}")
                }
            }
            worker.start()
            worker.join()
        } catch (e: Throwable) {
            Log.w("CrashReporter", "sendDirect error: ${e.message}")
        }
    }
}
