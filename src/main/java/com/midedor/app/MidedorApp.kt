package com.midedor.app

import B3.ReportHooks
import B5.StatusEventHolder
import C5.ChatEventChannel
import C6.ScreenHelpers
import E6.HttpSupport
import I5.ChunkedUploadService
import I5.WebSocketManager
import K5.AltPortRouter
import O5.ApiClient
import O5.StartCoroutine
import P5.ModuleLambda
import R4.AppLifecycleObserver
import R4.ForegroundTrackerObserver
import R4.KoinReadyTask
import R4.KoinStartupTask
import R4.LatencyUploadTask
import R4.NetworkReadyTask
import R4.PerfEntryUploadTask
import R5.AppModule
import U4.AppModules
import Y4.JobLifecycleObserver
import Y4.JobManager
import Z4.AppModules as AppModules3
import Z5.ClientPerfEntry
import Z5.MetricsBatcher
import app.ui2.AppHelpers
import app.media.MediaCallFactory
import app.media.NoRetry
import app.media.RetryAuthHeader
import app.media.TokenRefreshWithTimeout
import app.media.VideoCacheManager
import app.jobs2.JobUtils
import app.log.BreadcrumbBuffer
import app.log.ColdStartReporter
import app.log.CrashHandler
import app.log.CrashReporter
import app.log.DebugLog
import app.log.DebugLogEntry
import app.log.EventLog
import app.log.ImageEventListenerFactory
import app.log.LogCategory
import app.log.NetworkState
import app.log.RequestLogInterceptor
import app.log.RequestStats
import app.log.SentryInit
import app.evrovia.JobHooks
import app.evrovia.NetworkDiagnostics
import app.probe.BootstrapTask
import app.probe.ColdStartProbe
import app.probe.ForegroundTracker
import app.push.PushTokenRegistration
import k7.AdminPanel
import com.midedor.shared.domain.model.AuthFailureReason
import android.app.Application
import android.os.Process
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import io.sentry.android.core.SentryAndroid
import java.io.File
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module

class MidedorApp : Application(), ImageLoaderFactory {

    /**
     * SupervisorJob means one failed upload does not cancel the other telemetry launches in this
     * scope.
     */
    private val telemetryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun newImageLoader(): ImageLoader {
        // Points image requests at the currently selected alternate port, if any.
        val altPortInterceptor = Interceptor { chain ->
            var request = chain.request()
            val rewrittenUrl = AltPortRouter.rewriteUrl(request.url.toString())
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
            val firstCode: Int = response.code
            if (firstCode == 401 && isMediaRequest && token != null && !token.isBlank()) {
                val now = System.currentTimeMillis()
                // This blocks the OkHttp call thread until the refresh returns. It only runs for a
                // media request that already carried a token and got a 401.
                val refreshed: Boolean = runBlocking(EmptyCoroutineContext, TokenRefreshWithTimeout(now, null))
                val refreshedToken: String? = if (refreshed) PushTokenRegistration.accessToken(this) else null
                // Retry only when the refresh produced a different non-blank token. Resending the
                // same token would get the same 401.
                val decision: Any = if (refreshed && refreshedToken != null && !refreshedToken.isBlank() && refreshedToken != token) {
                    RetryAuthHeader("Bearer $refreshedToken")
                } else {
                    NoRetry
                }
                if (decision is RetryAuthHeader) {
                    DebugLog.log(LogCategory.MEDIA, "coil media 401 → refresh+retry")
                    // The first response is closed before calling proceed again, so its connection
                    // is released. The retried response is returned as is, so there is at most one
                    // retry per request.
                    response.close()
                    return@Interceptor chain.proceed(
                        request.newBuilder()
                            .header("Authorization", decision.header)
                            .build()
                    )
                }
            }
            response
        }
        // If Koin is not started or has no MetricsBatcher, the client is built without the metrics
        // event listener instead of failing.
        val batcher = runCatching { GlobalContext.get().get<MetricsBatcher>() }.getOrNull()

        val okHttp = OkHttpClient.Builder().apply {
            // Order matters: the port rewrite runs first, so auth and logging see the final URL.
            // The media check on the path is not affected by a port change.
            addInterceptor(altPortInterceptor)
            addInterceptor(authInterceptor)
            addInterceptor(RequestLogInterceptor())
            if (batcher != null) eventListenerFactory(ChatEventChannel(batcher) { AdminPanel.clientId(this@MidedorApp) })
        }.build()

        return ImageLoader.Builder(this)
            .okHttpClient(okHttp)
            .eventListenerFactory(ImageEventListenerFactory())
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
        val file = File(cacheDir, "debug-log.json")
        DebugLog.file = file
        if (file.exists()) {
            try {
                val raw = file.readText()
                if (!raw.isBlank()) {
                    val parsed = DebugLog.json.decodeFromString(ListSerializer(DebugLogEntry.serializer()), raw)
                    // Holding the lock keeps concurrent DebugLog writers from interleaving with
                    // the clear-and-refill.
                    synchronized(DebugLog.lock) {
                        DebugLog.entries.clear()
                        // For example, 800 parsed entries leave indices 300..799, the newest 500.
                        val trimmed = if (parsed.size > 500) parsed.takeLast(500) else parsed
                        trimmed.forEach { DebugLog.entries.addLast(it) }
                    }
                }
            } catch (e: Throwable) {
                // A corrupt or unreadable file is only logged. Entries stay as they were and the
                // file is kept as the log target.
                Log.w("DebugLog", "load failed (treating as empty): ${e.message}")
            }
        }

        // Prefs are bound only once. Logging defaults to enabled when the key is missing.
        if (ScreenHelpers.debugPrefs == null) {
            val prefs = applicationContext.getSharedPreferences("midedor_debug", MODE_PRIVATE)
            ScreenHelpers.debugPrefs = prefs
            ScreenHelpers.debugLogEnabled = prefs.getBoolean("debug_log_enabled", true)
        }
        if (ScreenHelpers.debugLogEnabled) {
            DebugLog.log(LogCategory.LIFECYCLE, "app launch v1.0.211 (build 237)")
        }

        NetworkDiagnostics.isDebugEnabled = { ScreenHelpers.debugLogEnabled }
        NetworkDiagnostics.onResponse = { method, path, status, latencyMs, bytesRead ->
            RequestStats.recordStatus(status)
            if (bytesRead > 0L) RequestStats.bytesReceived.addAndGet(bytesRead)
            val size = if (bytesRead > 0L) ", ${bytesRead}b" else ""
            DebugLog.log(LogCategory.NETWORK, "$method $path -> $status (${latencyMs}ms$size)")
            if (status in 200..399) NetworkState.isOffline.value = false
        }
        NetworkDiagnostics.onRequestLatency = { _, path, status, latencyMs ->
            runCatching {
                val metricsBatcher = GlobalContext.get().get<MetricsBatcher>()
                val clientId = AdminPanel.clientId(this)
                val entry = ClientPerfEntry(
                    "requestLatency",
                    HttpSupport.normalizePath(path),
                    clientId,
                    latencyMs.coerceIn(0L, 600000L).toInt(),
                    null,
                    null,
                    null,
                    null,
                    status in 200..399,
                )
                telemetryScope.launch(block = LatencyUploadTask(metricsBatcher, entry, null))
            }
        }
        NetworkDiagnostics.onRequestFailed = { method, path, err ->
            RequestStats.failedRequests.incrementAndGet()
            val lastCrumb = BreadcrumbBuffer.dump().lines().lastOrNull()
            val crumb = lastCrumb?.trim() ?: ""
            val suffix = if (crumb.length > 0) " [$crumb]" else ""
            DebugLog.log(LogCategory.CONNECTION, "$method $path FAILED $err$suffix")
            NetworkState.isOffline.value = true
        }
        NetworkDiagnostics.onLifecycleEvent = { event -> DebugLog.log(LogCategory.LIFECYCLE, event) }

        JobHooks.isDebugEnabled = { ScreenHelpers.debugLogEnabled }
        JobHooks.onJobStart = { jobType, attempt ->
            DebugLog.log(LogCategory.JOB, "start $jobType attempt=$attempt")
        }
        JobHooks.onJobSuccess = { jobType, durationMs ->
            DebugLog.log(LogCategory.JOB, "ok $jobType (${durationMs}ms)")
        }
        JobHooks.onJobRetry = { jobType, attempt, error, backoffMs ->
            DebugLog.log(LogCategory.JOB, "retry $jobType attempt=$attempt backoff=${backoffMs}ms err=$error")
        }
        JobHooks.onJobPermanentFailure = { jobType, error ->
            DebugLog.log(LogCategory.JOB, "PERMANENT $jobType err=$error")
        }

        // Local crash report writer, chained in front of the previous default handler.
        try {
            val prefs = applicationContext.getSharedPreferences("crash_reporter", MODE_PRIVATE)
            var installId = prefs.getString("install_id", null)
            if (installId == null) {
                installId = UUID.randomUUID().toString()
                // apply() writes asynchronously. The in-memory id is used at once either way.
                prefs.edit().putString("install_id", installId).apply()
            }
            CrashReporter.installId = installId
            // The current handler is captured before the replacement so CrashHandler can chain to
            // it. Capturing it afterwards would capture CrashHandler itself.
            CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        } catch (e: Throwable) {
            Log.w("CrashReporter", "install failed: ${e.message}")
        }

        // Server-side client event pipeline: install id, then the app.launch event.
        if (EventLog.context == null) {
            EventLog.context = applicationContext
            try {
                val prefs = applicationContext.getSharedPreferences("midedor_diagnostics", MODE_PRIVATE)
                var id = prefs.getString("diag_install_id", null)
                if (id == null) {
                    id = UUID.randomUUID().toString()
                    prefs.edit().putString("diag_install_id", id).apply()
                }
                EventLog.installId = id
            } catch (e: Throwable) {
                Log.w("DiagEvents", "install failed: ${e.message}")
            }
        }
        // Recorded even if the install id could not be read or created.
        EventLog.record("app.launch", mapOf("os" to "android"))

        NetworkDiagnostics.onPhaseReached = { method, path, status ->
            val phase = if (status > 0) "response-started" else "fetch-only"
            EventLog.send(
                "http.phase_reached",
                "warn",
                mapOf(
                    "method" to method,
                    "path" to path.take(120),
                    "status" to status,
                    "phase" to phase,
                    "reused" to false,
                ),
            )
        }
        NetworkDiagnostics.onTransportFail = { method, path, errorName ->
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
                    t.contains("connect") || t.contains("noroute") || t.contains("porturlreachable") -> "tcp-failed"
                    else -> "unknown"
                }
            }
            EventLog.send(
                "http.transport_fail",
                data = mapOf(
                    "method" to method,
                    "path" to path.take(120),
                    "errorDomain" to "Ktor",
                    "error" to errorName,
                    "reached" to reached,
                ),
            )
        }
        NetworkDiagnostics.beforeRequest = NetworkReadyTask(1, null)
        NetworkDiagnostics.onOsBoundary = { method, path, step, netMs, trace ->
            DebugLog.log(LogCategory.NETWORK, "$trace $method $path STEP $step net=${netMs}ms")
            val failed = step.startsWith("os.fail")
            if (failed || step == "os.done" && netMs > 3000) {
                EventLog.send(
                    "http.app_os_boundary",
                    "warn",
                    mapOf(
                        "path" to path.take(80),
                        "method" to method,
                        "outcome" to if (failed) "fail" else "slow_ok",
                        "netMs" to netMs,
                        "err" to step.removePrefix("os.fail:"),
                    ),
                )
            }
        }

        // Shared ExoPlayer cache; double-checked so only one SimpleCache is ever opened for the directory.
        if (VideoCacheManager.cache == null) {
            synchronized(VideoCacheManager) {
                if (VideoCacheManager.cache == null) {
                    val appCtx = applicationContext
                    val videoCacheDir = File(appCtx.cacheDir, "exoplayer_video_cache")
                    videoCacheDir.mkdirs()
                    // NoOpCacheEvictor never evicts, so the video cache grows until files are
                    // removed elsewhere.
                    VideoCacheManager.cache = SimpleCache(videoCacheDir, NoOpCacheEvictor(), StandaloneDatabaseProvider(appCtx))
                    VideoCacheManager.dataSourceFactory = CacheDataSource.Factory()
                        .setCacheReadDataSourceFactory(FileDataSource.Factory())
                        .setCache(VideoCacheManager.cache!!)
                        .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(MediaCallFactory(appCtx)))
                        .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                }
            }
        }

        // Alternate port fallback: persisted port, switch reporting and reconnect after a switch.
        val altPortPrefs = getSharedPreferences("net_altport", MODE_PRIVATE)
        // Only 8443 counts as a saved port. The default 443 and any other stored value give null.
        AltPortRouter.readSavedPort = {
            val port = altPortPrefs.getInt("current_port", 443)
            if (port == 8443) port else null
        }
        AltPortRouter.savePort = { port ->
            altPortPrefs.edit().putInt("current_port", port).apply()
        }
        AltPortRouter.onPortSwitch = { fromPort, toPort, reason ->
            if (ScreenHelpers.debugLogEnabled) {
                DebugLog.log(LogCategory.CONNECTION, "altport switch $fromPort -> $toPort ($reason)")
            }
            EventLog.send(
                "net.altport_switch",
                "warn",
                mapOf(
                    "from" to fromPort,
                    "to" to toPort,
                    "reason" to reason,
                ),
            )
        }
        // The two runCatching blocks are separate, so a socket reconnect failure does not skip the
        // HTTP side.
        AltPortRouter.onReconnectNeeded = { _ ->
            runCatching {
                val webSocketManager = GlobalContext.get().get<WebSocketManager>()
                webSocketManager.reconnectAction.value()
                webSocketManager.resubscribeAction.value()
            }
            runCatching {
                val api = GlobalContext.get().get<ApiClient>()
                // Drop pooled connections so nothing keeps using a socket on the old port.
                HttpSupport.sharedClient?.connectionPool?.evictAll()
                api.lastAuthRefreshAt = 0L
                api.scope.launch(block = StartCoroutine(api, null))
            }
        }
        // Started after all callbacks are assigned, so the first switch is persisted, reported and
        // reconnected.
        AltPortRouter.start()

        if (!ColdStartProbe.started) {
            ColdStartProbe.started = true
            // The callback is assigned before the flag is reset and the bootstrap is launched, so
            // a restore cannot fire before a handler exists.
            JobUtils.onRestored = {
                runCatching { GlobalContext.get().get<JobManager>().resume() }
                if (ScreenHelpers.debugLogEnabled) {
                    DebugLog.log(LogCategory.CONNECTION, "BOOTSTRAP restored \u2014 JobManager resumed")
                }
            }
            JobUtils.restored = false
            // The started flag makes this run once per process, even if onCreate logic is
            // re-entered.
            ColdStartProbe.scope.launch(block = BootstrapTask(2, null))
        }

        // The DSN is empty, so this stays disabled until one is configured.
        if (!SentryInit.initialized && !"".isBlank()) {
            try {
                SentryAndroid.init(this, ReportHooks(27))
                SentryInit.initialized = true
            } catch (e: Throwable) {
                Log.w("SentryInit", "init skipped: ${e.message}")
            }
        }

        // Koin starts only here. Hooks set earlier that look up beans wrap the lookup in
        // runCatching, so calls that fire before this point skip their work.
        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@MidedorApp)
            modules(
                module(false, ModuleLambda(7)),
                module(
                    false,
                    AppModule(
                        { reason: AuthFailureReason ->
                            val holder = GlobalContext.get().get<StatusEventHolder>()
                            // tryEmit does not suspend, and its result is ignored. An emission
                            // that cannot be accepted is dropped.
                            holder.authFailures.tryEmit(reason)
                        },
                        KoinStartupTask(this, this@MidedorApp, null, 0),
                        { RequestStats.tokenRefreshes.incrementAndGet() },
                        KoinReadyTask(this, this@MidedorApp, null),
                        KoinStartupTask(this, this@MidedorApp, null, 1),
                    ),
                ),
                module(false, ModuleLambda(4)),
                module(false, ModuleLambda(8)),
                module(false, ModuleLambda(6)),
                module(false, ModuleLambda(5)),
                AppModules.module,
                AppModules3.module,
            )
        }

        // If MetricsBatcher cannot be resolved, AppHelpers keeps its previous listener factory.
        runCatching {
            val metricsBatcher = GlobalContext.get().get<MetricsBatcher>()
            AppHelpers.eventListenerFactory = ChatEventChannel(metricsBatcher) { AdminPanel.clientId(this) }
        }

        // Process start uptime is the reference point for cold-start timing.
        ColdStartReporter.processStartUptimeMs = Process.getStartUptimeMillis()
        ColdStartReporter.clientIdProvider = { AdminPanel.clientId(this) }
        ColdStartReporter.entrySink = { entry: ClientPerfEntry ->
            runCatching {
                val metricsBatcher = GlobalContext.get().get<MetricsBatcher>()
                telemetryScope.launch(block = PerfEntryUploadTask(metricsBatcher, entry, null))
            }
        }

        runCatching {
            val mediaCapsPrefs = getSharedPreferences("media_caps", MODE_PRIVATE)
            val service = GlobalContext.get().get<ChunkedUploadService>()
            service.readChunkedUpload = {
                if (mediaCapsPrefs.contains("chunked_upload")) mediaCapsPrefs.getBoolean("chunked_upload", false) else null
            }
            service.writeChunkedUpload = { enabled ->
                mediaCapsPrefs.edit().putBoolean("chunked_upload", enabled).apply()
            }
        }

        // These lookups are not wrapped. A missing definition throws and aborts onCreate.
        val koin = GlobalContext.get()
        CrashReporter.jobManager = koin.get<JobManager>()
        val jobLifecycleObserver = koin.get<JobLifecycleObserver>()
        // Observers are added on the process lifecycle, in this order, after Koin has resolved
        // their dependencies.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(jobLifecycleObserver)
        val foregroundTracker = koin.get<ForegroundTracker>()
        lifecycle.addObserver(ForegroundTrackerObserver(foregroundTracker))
        lifecycle.addObserver(AppLifecycleObserver())
    }
}
