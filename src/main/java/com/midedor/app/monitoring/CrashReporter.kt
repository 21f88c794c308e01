/*
 * Turns throwables and named error events into PII-scrubbed JSON reports and delivers them,
 * preferring a queued CrashReportJob and falling back to a blocking HTTP POST. install must run
 * first: it keeps the application context, loads or creates a persistent install id and puts
 * itself ahead of the previously installed default uncaught-exception handler. capture,
 * captureSentryEvent and the uncaught handler all go through buildBaseJson and then enqueueOrSend.
 * Each report merges two trails: the screen log from Breadcrumbs and the structured entries kept
 * here by leaveBreadcrumb, which share breadcrumbLock with the report builder.
 */
package com.midedor.app.monitoring

import android.content.Context
import android.os.Build
import android.util.Log
import com.midedor.app.MidedorApp
import com.midedor.app.jobs.JobManager
import com.midedor.shared.jobs.CrashReportJob
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.collections.ArrayDeque
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catches uncaught exceptions and POSTs them to the crash-reports endpoint.
 * Reports go through [JobManager] when it is set; otherwise (or when
 * enqueueing fails) they are sent directly.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    /** On the configured REST host ([MidedorApp.baseUrl]), so runs point it at this machine. */
    private val ENDPOINT: String get() = "${MidedorApp.baseUrl}/api/v1/crash-reports"

    @Volatile private var appContext: Context? = null
    /**
     * enqueueOrSend reads this once into a local, so a concurrent reassignment cannot change it
     * between the null check and the enqueue call.
     */
    @Volatile var jobManager: JobManager? = null

    /**
     * Set by install to the handler that was the default before, so that handler still runs after
     * each fatal report.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    // PII scrubbers: emails, phones, JWT tokens and Authorization header
    // values are replaced with placeholders before anything is sent.
    private val emailRx = Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}")
    /**
     * Matches "+7" or "8" followed by exactly ten digits, so "+79991234567" becomes "<phone>";
     * numbers in other formats are left as they are.
     */
    private val phoneRx = Regex("(?:\\+7|8)\\d{10}")
    /**
     * Three dot-separated segments of at least ten base64url characters each, the first starting
     * with "eyJ".
     */
    private val jwtRx = Regex("eyJ[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}\\.[A-Za-z0-9_\\-]{10,}")
    /**
     * Case-insensitive; group 1 keeps the "Authorization: Bearer " prefix and only the following
     * token is replaced.
     */
    private val authHeaderRx = Regex("(?i)(authorization:\\s*bearer\\s+)\\S+")

    private const val PREFS_NAME = "crash_reporter"
    private const val PREF_INSTALL_ID = "install_id"
    private const val MAX_STACK = 40_000
    private const val MAX_MESSAGE = 2_000
    private const val MAX_BREADCRUMBS = 20

    private data class BreadcrumbEntry(
        val category: String,
        val message: String,
        val level: String,
        val timestamp: String,
    )

    /**
     * Stays as initialised until install succeeds, and reports built before then send that value
     * as is.
     */
    @Volatile private var installId: String = ""
    /**
     * Sized one past the cap because leaveBreadcrumb appends before trimming, so the deque briefly
     * holds 21 entries.
     */
    private val breadcrumbs = ArrayDeque<BreadcrumbEntry>(MAX_BREADCRUMBS + 1)
    private val breadcrumbLock = Any()

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * SimpleDateFormat keeps mutable state, so leaveBreadcrumb locks on this instance around each
     * format call.
     */
    private val isoDateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    fun install(context: Context) {
        try {
            appContext = context.applicationContext
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Reusing the stored id keeps it the same across launches; a new UUID is written only
            // on first install or after app data is cleared.
            installId = prefs.getString(PREF_INSTALL_ID, null) ?: run {
                val fresh = UUID.randomUUID().toString()
                prefs.edit().putString(PREF_INSTALL_ID, fresh).apply()
                fresh
            }
            previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                // Swallow our own failures: if the crash reporter itself throws,
                // we don't want to crash the process a second time and lose
                // the original exception.
                try { handleUncaughtException(ex) } catch (_: Throwable) { /* best effort */ }
                // Runs only after handleUncaughtException returns, and sendDirect blocks until its
                // request ends, so the report is queued or sent before the earlier handler takes
                // over.
                previousHandler?.uncaughtException(thread, ex)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "install failed: ${t.message}")
        }
    }

    /**
     * For handled errors; never throws, and only the first 10 context entries are kept, with keys
     * cut to 64 characters and values scrubbed and cut to 256.
     */
    fun capture(
        throwable: Throwable,
        fatal: Boolean = false,
        context: Map<String, String> = emptyMap(),
    ) {
        try {
            val payload = buildPayload(throwable, fatal, context)
            enqueueOrSend(payload)
        } catch (t: Throwable) {
            Log.w(TAG, "capture failed: ${t.message}")
        }
    }

    /**
     * Builds a report with no stack of its own, so the stack field carries only the screen
     * breadcrumb trail, if there is one.
     */
    fun captureSentryEvent(errorType: String, message: String, fatal: Boolean) {
        try {
            val event = buildBaseJson(errorType, message, fatal, emptyMap())
            enqueueOrSend(event)
        } catch (t: Throwable) {
            Log.w(TAG, "captureSentryEvent failed: ${t.message}")
        }
    }

    /**
     * Keeps the newest 20 entries; the message is scrubbed before truncation, and any failure
     * drops the entry silently.
     */
    fun leaveBreadcrumb(category: String, message: String, level: String = "info") {
        try {
            val entry = BreadcrumbEntry(
                category = category.take(64),
                message = scrubPii(message).take(500),
                level = level.take(32),
                timestamp = synchronized(isoDateFormat) { isoDateFormat.format(Date()) },
            )
            synchronized(breadcrumbLock) {
                breadcrumbs.addLast(entry)
                if (breadcrumbs.size > MAX_BREADCRUMBS) {
                    breadcrumbs.removeFirst()
                }
            }
        } catch (_: Throwable) {}
    }

    // ─── internals ────────────────────────────────────────────────────────

    private fun handleUncaughtException(throwable: Throwable) {
        val payload = buildPayload(throwable, fatal = true, ctx = emptyMap())
        enqueueOrSend(payload)
    }

    private fun enqueueOrSend(payload: JSONObject) {
        val jm = jobManager
        if (jm != null) {
            try {
                // A negative result from enqueue counts as failure and falls through to the direct
                // send below.
                if (jm.enqueue(CrashReportJob(payload.toString())) >= 0) return
            } catch (e: Throwable) {
                Log.w(TAG, "enqueue failed, falling back to direct send: ${e.message}")
            }
        }
        // Reached when no JobManager is set or when enqueue failed.
        sendDirect(payload)
    }

    private fun sendDirect(payload: JSONObject) {
        try {
            val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url(ENDPOINT)
                .post(body)
                .header("Accept", "application/json")
                .build()
            // A blocking call on a worker thread that the calling thread waits for, as the platform
            // refuses network calls on the main thread. A non-2xx response is only logged and never
            // retried.
            thread {
                try {
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) {
                            Log.w(TAG, "sendDirect failed: HTTP ${resp.code}")
                        }
                    }
                } catch (t: Throwable) {
                    Log.w(TAG, "sendDirect error: ${t.message}")
                }
            }.join()
        } catch (t: Throwable) {
            Log.w(TAG, "sendDirect error: ${t.message}")
        }
    }

    private fun buildPayload(
        throwable: Throwable,
        fatal: Boolean,
        ctx: Map<String, String>,
    ): JSONObject {
        val rawMessage = throwable.message ?: ""
        // The stack is cut to 40,000 characters before scrubbing; buildBaseJson cuts it again
        // after prepending breadcrumbs, so the tail of a long stack can be lost.
        val rawStack = Log.getStackTraceString(throwable).take(MAX_STACK)
        return buildBaseJson(
            errorType = throwable::class.java.name,
            message = scrubPii(rawMessage).take(MAX_MESSAGE),
            fatal = fatal,
            ctx = ctx,
            stack = scrubPii(rawStack),
        )
    }

    private fun buildBaseJson(
        errorType: String,
        message: String,
        fatal: Boolean,
        ctx: Map<String, String>,
        stack: String? = null,
    ): JSONObject = JSONObject().apply {
        put("platform", "android")
        put("appVersion", "1.0.111")
        put("buildNumber", "136")
        put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
        put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        put("errorType", errorType.take(500))
        put("message", scrubPii(message).take(MAX_MESSAGE))
        val breadcrumbsText = Breadcrumbs.snapshot()
        // The screen breadcrumb trail is merged into the stack field.
        val combinedStack = when {
            // Neither present gives no stack key; only breadcrumbs gives the header plus the
            // trail; only a stack gives it unchanged; both put the trail first and the stack after
            // it.
            stack.isNullOrEmpty() && breadcrumbsText.isEmpty() -> null
            stack.isNullOrEmpty() -> "=== BREADCRUMBS (last 30) ===\n${breadcrumbsText}"
            breadcrumbsText.isEmpty() -> stack
            else -> "=== BREADCRUMBS (last 30) ===\n${breadcrumbsText}\n\n=== STACK ===\n${stack}"
        }
        // Because the trail comes first, this limit trims from the end of the stack, so a 30-line
        // trail is always kept whole.
        if (!combinedStack.isNullOrEmpty()) put("stack", combinedStack.take(MAX_STACK))
        put("fatal", fatal)
        put("installId", installId)
        // Structured breadcrumbs left via leaveBreadcrumb.
        val crumbs = synchronized(breadcrumbLock) { breadcrumbs.toList() }
        if (crumbs.isNotEmpty()) {
            val breadArr = JSONArray()
            for (bc in crumbs) {
                breadArr.put(JSONObject().apply {
                    put("category", bc.category)
                    put("message", bc.message)
                    put("level", bc.level)
                    put("timestamp", bc.timestamp)
                })
            }
            put("breadcrumbs", breadArr)
        }
        if (ctx.isNotEmpty()) {
            val ctxJson = JSONObject()
            // Which ten entries are kept depends on the map's iteration order.
            ctx.entries.take(10).forEach { (k, v) ->
                ctxJson.put(k.take(64), scrubPii(v).take(256))
            }
            put("context", ctxJson)
        }
    }

    private fun scrubPii(value: String): String {
        if (value.isEmpty()) return value
        var out = value
        // The header rule runs first, so "Authorization: Bearer eyJ…" becomes "Authorization:
        // Bearer <token>" rather than being caught by the JWT rule; the placeholders match none of
        // the patterns, so scrubbing the same text again changes nothing.
        out = authHeaderRx.replace(out, "$1<token>")
        out = jwtRx.replace(out, "<jwt>")
        out = emailRx.replace(out, "<email>")
        out = phoneRx.replace(out, "<phone>")
        return out
    }
}
