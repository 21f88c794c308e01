package com.midedor.app

import app.api.ChunkedUploadService
import com.midedor.app.di.androidViewModelsModule
import com.midedor.app.jobs.JobAppLifecycle
import com.midedor.app.jobs.JobManager
import com.midedor.app.jobs.di.jobsModule
import com.midedor.app.media.ExoPlayerCacheHolder
import com.midedor.app.monitoring.Breadcrumbs
import com.midedor.app.monitoring.ConnectionStatus
import com.midedor.app.monitoring.CrashReporter
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogCoilListenerFactory
import com.midedor.app.monitoring.DebugLogCounters
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.monitoring.RequestLogInterceptor
import com.midedor.app.monitoring.SentryInit
import com.midedor.app.network.networkType
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.viewmodel.AuthFailureBus
import com.midedor.shared.data.network.AltPortStore
import com.midedor.shared.data.repository.MediaCacheCleaner
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.data.websocket.WsPerfListenerHolder
import com.midedor.shared.di.feedModule
import com.midedor.shared.di.platformModule
import com.midedor.shared.di.profileModule
import com.midedor.shared.di.sharedModule
import com.midedor.shared.domain.model.AuthFailureReason
import com.midedor.shared.domain.model.MediaTtlConfig
import com.midedor.shared.jobs.metrics.ClientPerfEntry
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import com.midedor.shared.jobs.metrics.PerfOkHttpEventListener
import com.midedor.shared.jobs.metrics.classifyEndpoint
import com.midedor.shared.monitoring.JobDiagSink
import com.midedor.shared.monitoring.NetworkDiagSink
import android.app.Application
import android.os.Process
import android.util.Log
import app.log.ColdStartReporter
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class MidedorApp : Application(), ImageLoaderFactory {

    companion object {
        /** REST base URL; the JVM system property `midedor.baseUrl` overrides it (tests, the stand-in server). */
        val baseUrl: String get() = System.getProperty("midedor.baseUrl") ?: "https://app.example"

        /** WebSocket URL, used verbatim; overridden by the system property `midedor.wsUrl`. */
        val wsUrl: String get() = System.getProperty("midedor.wsUrl") ?: "wss://app.example/ws"

        const val APP_VERSION = "1.0.211 (build 237)"
    }

    /**
     * SupervisorJob means one failed upload does not cancel the other telemetry launches in this
     * scope.
     */
    private val telemetryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun newImageLoader(): ImageLoader {
        // Points image requests at the currently selected alternate port, if any.
        val altPortInterceptor = Interceptor { chain ->
            var request = chain.request()
            val rewrittenUrl = AltPortStore.baseUrlFor(request.url.toString())
            if (rewrittenUrl != request.url.toString()) {
                request = request.newBuilder()
                    .url(rewrittenUrl)
                    .build()
            }
            chain.proceed(request)
        }
        // Media files need a bearer token; on a 401 the token is refreshed once and the request retried.
        val authInterceptor = Interceptor { chain ->
            val request = chain.request()
            val isMediaRequest = request.url.toString().contains("/api/v1/media/file/")
            val token = if (isMediaRequest) PushTokenRegistration.accessToken(this) else null
            val authenticatedRequest = if (token != null && !token.isBlank()) {
                request.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else {
                request
            }
            val response = chain.proceed(authenticatedRequest)
            if (response.code == 401 && isMediaRequest && token != null && !token.isBlank()) {
                // This blocks the OkHttp call thread until the refresh returns. It only runs for a
                // media request that already carried a token and got a 401.
                val refreshed: Boolean = ExoPlayerCacheHolder.refreshTokenBlocking(System.currentTimeMillis())
                val refreshedToken: String? = if (refreshed) PushTokenRegistration.accessToken(this) else null
                // Retry only when the refresh produced a different non-blank token. Resending the
                // same token would get the same 401.
                val retryHeader: String? = if (refreshed && refreshedToken != null && !refreshedToken.isBlank() && refreshedToken != token) {
                    "Bearer $refreshedToken"
                } else {
                    null
                }
                if (retryHeader != null) {
                    DebugLog.record(DebugLog.Category.MEDIA, "coil media 401 → refresh+retry")
                    // The first response is closed before calling proceed again, so its connection
                    // is released. The retried response is returned as is, so there is at most one
                    // retry per request.
                    response.close()
                    return@Interceptor chain.proceed(
                        request.newBuilder()
                            .header("Authorization", retryHeader)
                            .build()
                    )
                }
            }
            response
        }
        // If Koin is not started or has no PerfMetricsCollector, the client is built without the
        // metrics event listener instead of failing.
        val batcher = runCatching { GlobalContext.get().get<PerfMetricsCollector>() }.getOrNull()

        val okHttp = OkHttpClient.Builder().apply {
            // Order matters: the port rewrite runs first, so auth and logging see the final URL.
            // The media check on the path is not affected by a port change.
            addInterceptor(altPortInterceptor)
            addInterceptor(authInterceptor)
            addInterceptor(RequestLogInterceptor())
            if (batcher != null) eventListenerFactory(PerfOkHttpEventListener.Factory(batcher, { this@MidedorApp.networkType() }))
        }.build()

        return ImageLoader.Builder(this)
            .okHttpClient(okHttp)
            .eventListenerFactory(DebugLogCoilListenerFactory())
            .diskCachePolicy(CachePolicy.ENABLED)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(100L * 1024 * 1024)
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
            .crossfade(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // Restore the persisted debug log, keeping at most the newest 500 entries.
        DebugLog.init(this)

        // Prefs are bound only once. Logging defaults to enabled when the key is missing.
        if (DebugLogSettings.prefs == null) {
            val prefs = applicationContext.getSharedPreferences("midedor_debug", MODE_PRIVATE)
            DebugLogSettings.prefs = prefs
            DebugLogSettings.enabled = prefs.getBoolean("debug_log_enabled", true)
        }
        if (DebugLogSettings.isEnabledFast()) {
            DebugLog.record(DebugLog.Category.LIFECYCLE, "app launch v$APP_VERSION")
        }

        NetworkDiagSink.isEnabledProvider = { DebugLogSettings.isEnabledFast() }
        // Every response is counted, logged and sampled as a requestLatency perf entry.
        NetworkDiagSink.onResponseHandler = { method, path, status, latencyMs ->
            DebugLogCounters.noteHttp(status)
            DebugLog.record(DebugLog.Category.NETWORK, "$method $path -> $status (${latencyMs}ms)")
            if (status in 200..399) ConnectionStatus.noteSuccess()
            runCatching {
                val metricsBatcher = GlobalContext.get().get<PerfMetricsCollector>()
                val entry = ClientPerfEntry(
                    "requestLatency",
                    endpointClass = classifyEndpoint(path),
                    network = networkType(),
                    durationMs = latencyMs.coerceIn(0L, 600000L).toInt(),
                    ok = status in 200..399,
                )
                telemetryScope.launch { metricsBatcher.record(entry) }
            }
        }
        JobDiagSink.isEnabledProvider = { DebugLogSettings.isEnabledFast() }
        JobDiagSink.onStartedHandler = { jobType, attempt ->
            DebugLog.record(DebugLog.Category.JOB, "start $jobType attempt=$attempt")
        }
        JobDiagSink.onSuccessHandler = { jobType, durationMs ->
            DebugLog.record(DebugLog.Category.JOB, "ok $jobType (${durationMs}ms)")
        }
        JobDiagSink.onRetryHandler = { jobType, attempt, error, backoffMs ->
            DebugLog.record(DebugLog.Category.JOB, "retry $jobType attempt=$attempt backoff=${backoffMs}ms err=$error")
        }
        JobDiagSink.onPermanentHandler = { jobType, error ->
            DebugLog.record(DebugLog.Category.JOB, "PERMANENT $jobType err=$error")
        }

        // Local crash report writer, chained in front of the previous default handler.
        CrashReporter.install(this)

        // Server-side client event pipeline: install id, then the app.launch event.
        if (MediaUploadBreadcrumbs.appContext == null) {
            MediaUploadBreadcrumbs.appContext = applicationContext
            try {
                val prefs = applicationContext.getSharedPreferences("midedor_diagnostics", MODE_PRIVATE)
                var id = prefs.getString("diag_install_id", null)
                if (id == null) {
                    id = UUID.randomUUID().toString()
                    prefs.edit().putString("diag_install_id", id).apply()
                }
                MediaUploadBreadcrumbs.logTag = id
            } catch (e: Throwable) {
                Log.w("DiagEvents", "install failed: ${e.message}")
            }
        }
        // Recorded even if the install id could not be read or created.
        MediaUploadBreadcrumbs.record("app.launch", mapOf("os" to "android"))

        // A transport failure is counted, logged, raises the connection banner and is reported
        // with how far the request got.
        NetworkDiagSink.onTransportFailureHandler = { method, path, errorName ->
            DebugLogCounters.noteTransportFail()
            val lastCrumb = Breadcrumbs.snapshot().lines().lastOrNull()
            val crumb = lastCrumb?.trim() ?: ""
            val suffix = if (crumb.length > 0) " [$crumb]" else ""
            DebugLog.record(DebugLog.Category.CONNECTION, "$method $path FAILED $errorName$suffix")
            ConnectionStatus.noteFailure()
            // Classifies how far the request got from the exception name.
            val reached = if (errorName.isBlank()) {
                "unknown"
            } else {
                val t = errorName.lowercase()
                when {
                    // Branch order decides the bucket. "ConnectTimeoutException" contains
                    // "timeout", so it reports response-stalled, not tcp-failed.
                    // "SSLHandshakeException" matches tls before any timeout check.
                    t.contains("cancellation") || t == "jobcancellationexception" -> "cancelled"
                    t.contains("unknownhost") || t.contains("nodename") -> "dns-failed"
                    t.contains("sslhandshake") || t.contains("handshake") || t.contains("ssl") || t.contains("tls") || t.contains("certificate") -> "tls-failed"
                    t.contains("sockettimeout") || t.contains("httprequesttimeout") || t.contains("timeout") -> "response-stalled"
                    t.contains("connect") || t.contains("noroute") || t.contains("portunreachable") -> "tcp-failed"
                    else -> "unknown"
                }
            }
            MediaUploadBreadcrumbs.record(
                "http.transport_fail",
                mapOf(
                    "method" to method,
                    "path" to path.take(120),
                    "errorDomain" to "Ktor",
                    "error" to errorName,
                    "reached" to reached,
                ),
            )
        }

        // Shared ExoPlayer cache; double-checked so only one SimpleCache is ever opened for the directory.
        ExoPlayerCacheHolder.init(this)

        // Alternate port fallback: persisted port, switch reporting and reconnect after a switch.
        val altPortPrefs = getSharedPreferences("net_altport", MODE_PRIVATE)
        // The saved port, or null when none was saved; AltPortStore.restore decides which value
        // counts.
        AltPortStore.loadSink = {
            if (altPortPrefs.contains("current_port")) altPortPrefs.getInt("current_port", 443) else null
        }
        AltPortStore.persistSink = { port ->
            altPortPrefs.edit().putInt("current_port", port).apply()
        }
        AltPortStore.onSwitchSink = { fromPort, toPort, reason ->
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(DebugLog.Category.CONNECTION, "altport switch $fromPort -> $toPort ($reason)")
            }
            MediaUploadBreadcrumbs.warn(
                "net.altport_switch",
                mapOf(
                    "from" to fromPort,
                    "to" to toPort,
                    "reason" to reason,
                ),
            )
            // The socket is redialled, so it picks up the new port. HTTP calls resolve the base
            // URL per request; pooled connections on the old port are dropped by the pool timeout.
            runCatching {
                GlobalContext.get().get<WebSocketManager>().reconnect()
            }
        }
        // Started after all callbacks are assigned, so the first switch is persisted, reported and
        // reconnected.
        AltPortStore.restore()
        // "Сбросить" on the server banner: the port state reset, the socket redialled and the open
        // screen fetched again.
        ConnectionStatus.onResetNetwork = {
            AltPortStore.reset()
            runCatching {
                GlobalContext.get().get<WebSocketManager>().reconnect()
            }
            ConnectionStatus.screenRevalidate?.let { revalidate -> telemetryScope.launch(Dispatchers.Main) { revalidate() } }
        }

        // The DSN is empty, so this stays disabled until one is configured.
        SentryInit.init(this)

        // Koin starts only here. Hooks set earlier that look up beans wrap the lookup in
        // runCatching, so calls that fire before this point skip their work.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MidedorApp)
            modules(
                sharedModule(
                    baseUrl = baseUrl,
                    wsUrl = wsUrl,
                    onAuthFailure = { reason: AuthFailureReason ->
                        // emit uses tryEmit, which does not suspend. An emission that cannot be
                        // accepted is dropped.
                        GlobalContext.get().get<AuthFailureBus>().emit(reason)
                    },
                    appVersion = APP_VERSION,
                ),
                feedModule(),
                profileModule(),
                platformModule(),
                androidViewModelsModule,
                jobsModule,
            )
        }

        // If PerfMetricsCollector cannot be resolved, the WebSocket client keeps its previous
        // listener factory.
        runCatching {
            val metricsBatcher = GlobalContext.get().get<PerfMetricsCollector>()
            WsPerfListenerHolder.factory = PerfOkHttpEventListener.Factory(metricsBatcher, { networkType() })
        }

        // Process start uptime is the reference point for cold-start timing.
        ColdStartReporter.processStartUptimeMs = Process.getStartUptimeMillis()
        ColdStartReporter.networkTypeProvider = { networkType() }
        ColdStartReporter.entrySink = { entry: ClientPerfEntry ->
            runCatching {
                val metricsBatcher = GlobalContext.get().get<PerfMetricsCollector>()
                telemetryScope.launch { metricsBatcher.record(entry) }
            }
        }

        // The server's chunked-upload capability is kept in prefs: it stands in when the check
        // fails and is written when the server reports support.
        runCatching {
            val mediaCapsPrefs = getSharedPreferences("media_caps", MODE_PRIVATE)
            val service = GlobalContext.get().get<ChunkedUploadService>()
            service.chunkedUploadSupplier = {
                if (mediaCapsPrefs.contains("chunked_upload")) mediaCapsPrefs.getBoolean("chunked_upload", false) else null
            }
            service.onChunkedUploadCallback = { enabled ->
                mediaCapsPrefs.edit().putBoolean("chunked_upload", enabled).apply()
            }
        }

        // These lookups are not wrapped. A missing definition throws and aborts onCreate.
        val koin = GlobalContext.get()
        CrashReporter.jobManager = koin.get<JobManager>()
        val jobLifecycleObserver = koin.get<JobAppLifecycle>()
        // The observer is added on the process lifecycle after Koin has resolved its dependencies.
        jobLifecycleObserver.register()

        // Media blob cache cleanup at each start, off the main thread: blobs past their type's TTL
        // first, then the least recently used ones over the cap.
        val mediaCacheCleaner = koin.get<MediaCacheCleaner>()
        telemetryScope.launch {
            mediaCacheCleaner.sweepTtl(MediaTtlConfig(), System.currentTimeMillis())
            mediaCacheCleaner.sweepLru()
        }
    }
}
