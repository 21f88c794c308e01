/*
 * Wires the background-job subsystem into Koin as singletons, so every consumer shares one
 * repository, executor, constraints observer, runner and set of metrics collectors. JobRunner is
 * built from the repository, executor and observer, and JobManager is built on that runner and the
 * same repository. The two metrics collectors ask ApiClient for its authentication state through
 * lambdas, which are evaluated when called rather than when the collectors are created.
 * Declaration order is not a dependency order, because Koin builds each single lazily on its first
 * `get`.
 */
package com.midedor.app.jobs.di

import android.util.Log
import app.api.ChunkedUploadService
import com.midedor.app.MidedorApp
import com.midedor.app.jobs.JobAppLifecycle
import com.midedor.app.jobs.JobManager
import com.midedor.app.monitoring.CrashReporter
import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.KtorMetricsApi
import com.midedor.shared.data.api.KtorPerfMetricsApi
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.repository.chat.ChatCacheRepository
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.jobs.AndroidConstraintsObserver
import com.midedor.shared.jobs.AndroidJobExecutor
import com.midedor.shared.jobs.metrics.ClientJobMetricsCollector
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import com.midedor.shared.jobs.runner.JobRepository
import com.midedor.shared.jobs.runner.JobRunner
import io.sentry.Sentry
import io.sentry.SentryLevel
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Job-system Koin module: repository + executor + constraints observer, metrics collectors,
 * plus the orchestrator (`JobManager`) and lifecycle hook (`JobAppLifecycle`).
 */
val jobsModule = module {
    single { JobRepository(get<MidedorDatabase>()) }
    // The crash-report URL is built from `MidedorApp.baseUrl` once, when this singleton is first
    // resolved. ChunkedUploadService is declared below, which works because Koin looks it up at
    // resolution time.
    single { AndroidJobExecutor(get<MediaApi>(), get<ChatApi>(), get<ProfileApi>(), get<ChatCacheRepository>(), "${MidedorApp.baseUrl}/api/v1/crash-reports", get<ChunkedUploadService>()) }
    single { ChunkedUploadService(get<ApiClient>()) }
    single { AndroidConstraintsObserver(androidContext()) }
    single { KtorMetricsApi(get<ApiClient>()) }
    single {
        // The client is captured once, but `isAuthenticated()` runs on every lambda call, so the
        // collector sees logins and logouts that happen after it was created.
        val apiClient = get<ApiClient>()
        ClientJobMetricsCollector(
            api = get<KtorMetricsApi>(),
            isAuthenticated = { apiClient.isAuthenticated() },
        )
    }
    // Per-request performance metrics.
    single { KtorPerfMetricsApi(get<ApiClient>()) }
    single {
        // Same lazy auth check as the reliability collector, against the same ApiClient singleton.
        val apiClient = get<ApiClient>()
        PerfMetricsCollector(
            api = get<KtorPerfMetricsApi>(),
            isAuthenticated = { apiClient.isAuthenticated() },
        )
    }
    // Runner with the reliability metrics collector and a best-effort permanent-failure hook
    // that reports to Sentry and the CrashReporter without ever throwing.
    single {
        JobRunner(
            repo = get<JobRepository>(),
            executor = get<AndroidJobExecutor>(),
            constraintsObserver = get<AndroidConstraintsObserver>(),
            5000L,
            onPermanentFailure = { jobType, error ->
                Log.w("JobRunner", "permanent failure: type=$jobType error=$error")
                try {
                    // `withScope` keeps the tag and WARNING level on this one message instead of
                    // leaking into later Sentry events. Each reporter has its own try, so a Sentry
                    // failure still lets CrashReporter run.
                    Sentry.withScope { scope ->
                        scope.setTag("job_type", jobType)
                        scope.level = SentryLevel.WARNING
                        Sentry.captureMessage("Job permanently failed: $jobType — $error")
                    }
                } catch (_: Throwable) {
                    // Reporting failures are ignored.
                }
                try {
                    // The exception message carries the full error, while the context map keeps
                    // only its first 500 characters.
                    CrashReporter.capture(
                        throwable = RuntimeException("JobRunner permanent failure: $jobType — $error"),
                        fatal = false,
                        context = mapOf("job_type" to jobType, "error" to error.take(500)),
                    )
                } catch (_: Throwable) {
                    // Reporting failures are ignored.
                }
            },
            metricsCollector = get<ClientJobMetricsCollector>(),
        )
    }
    // Shares the runner's JobRepository instance, so both see the same stored jobs.
    single { JobManager(repo = get<JobRepository>(), runner = get<JobRunner>()) }
    single {
        // Receives the same ClientJobMetricsCollector instance the runner reports to.
        JobAppLifecycle(
            jobManager = get<JobManager>(),
            metricsCollector = get<ClientJobMetricsCollector>(),
            authRepository = get<AuthRepository>(),
            perfCollector = get<PerfMetricsCollector>(),
        )
    }
}
