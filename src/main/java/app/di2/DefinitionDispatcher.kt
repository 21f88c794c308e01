/*
 * Dispatches on a fixed kind so one Function2 type can serve as many Koin definition factories and
 * as several callbacks. Definition kinds receive the Koin Scope as p1 and build an object,
 * resolving each constructor argument with scope.get. Kind 17 is a failure callback that takes a
 * job type and an error string, logs them and reports them. Kinds 27, 28 and every other kind only
 * type-check their arguments. The job stack chains through the scope: JobManager (26) needs
 * JobStore (18) and JobRunConfig (25), and JobRunConfig needs kinds 18, 19, 20 and 22 plus a new
 * kind-17 dispatcher.
 */
package app.di2

import app.chat.ChatViewModel
import app.chat.MessageEventBus
import app.chat.StateFlowHolder
import app.chat.AuthViewModel
import app.chat.InitChunkedRequest
import app.chat.FeedViewModel
import app.chat.ChatEventHolder
import app.chat.ProfileViewModel2
import app.chat.StatusEventHolder
import app.chat.ChatListViewModel

import app.messaging.JobRepositoryHolder

import app.api.VersionApiClient
import app.api.ProfileApi
import app.api.ChatApi
import app.api.PostsApi
import app.api.MetricsApi
import app.api.PerfMetricsApi
import app.api.ChunkedUploadService
import app.api.ApiClient

import app.repository.UserSource
import app.repository.AuthRepository
import app.repository.ChatRepository
import app.repository.DataRepository

import app.actions.ChatActionConstants

import auth.LoginUseCase
import auth.RefreshUseCase
import auth.LogoutUseCase
import auth.UserFetcher
import auth.CredentialsFetcher

import app.usecase.DeleteAction
import app.usecase.GetChannelsUseCase
import app.usecase.LoadMessagesUseCase
import app.usecase.SendMessageUseCase

import app.items.ItemUpdateUseCase
import app.items.ItemDetailUseCase
import app.items.ItemSearchUseCase
import app.items.ItemSyncUseCase
import app.items.ItemCacheUseCase
import app.items.ItemListUseCase

import app.channels.ChannelListComponents

import app.connectivity.ConnectivityMonitor
import app.connectivity.ConnectivityStore

import update.VersionCheckRepository

import app.jobs.ChatJobExecutor
import app.jobs.JobsContextHolder

import app.metrics.ClientJobMetricsBatcher
import app.metrics.MetricsBatcher

import app.lifecycle.JobLifecycleObserver
import app.lifecycle.JobManager

import app.di3.SuspendTaskOne
import app.di3.SuspendTaskTwo

import app.jobs2.JobStore
import app.jobs2.JobRunConfig

import app.cache.Cache
import app.cache.MessageCache

import app.cache2.AppDatabase

import app.websocket.WebSocketManager

import app.probe.ProbeRecorder

import app.dispatch.ActionDispatcher

import app.log.CrashReporter

import app.text.StringUtils

import app.collections.CollectionsUtil

import app.prefs.AppLockManager
import app.prefs.PrefsStore

import android.util.Log

import io.sentry.Sentry

import org.koin.android.ext.koin.androidContext
import org.koin.core.scope.Scope

/**
 * The kind is set once per instance and picks one branch; arguments arrive untyped and are cast
 * inside each branch, so a wrong kind or argument type fails at run time, not at compile time.
 */
class DefinitionDispatcher(val kind: Int) : Function2<Any?, Any?, Any> {
    /**
     * Definition kinds return the built object and never read p2; callback kinds 17, 27, 28 and
     * the default branch return Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> {
                // Every type requested through scope.get must be registered in the same Koin
                // setup, or resolution throws when this branch runs.
                val scope = p1 as Scope
                return ProfileViewModel2(scope.get<ProfileApi>())
            }
            1 -> {
                val scope = p1 as Scope
                // androidContext() needs Koin to have been started with an Android context; kinds
                // 1, 2, 8 and 20 all rely on it.
                return AppLockManager(scope.androidContext())
            }
            2 -> {
                val scope = p1 as Scope
                return PrefsStore(scope.androidContext())
            }
            // Kinds 3 to 7 and 10 take no dependencies and build a new object on each call;
            // whether it is shared depends on how the definition is registered.
            3 -> return StatusEventHolder()
            4 -> return InitChunkedRequest()
            5 -> return MessageEventBus()
            6 -> return ChatEventHolder()
            7 -> return StateFlowHolder()
            8 -> {
                val scope = p1 as Scope
                return ConnectivityMonitor(scope.androidContext())
            }
            9 -> {
                val scope = p1 as Scope
                return ChatActionConstants(scope.get<DataRepository>())
            }
            10 -> return ConnectivityStore()
            11 -> {
                val scope = p1 as Scope
                val api = scope.get<VersionApiClient>()
                // ChannelListComponents is built inline rather than resolved from the scope, so
                // each VersionCheckRepository gets its own instance.
                return VersionCheckRepository(ChannelListComponents(api))
            }
            12 -> {
                val scope = p1 as Scope
                // StateFlowHolder is also injected into FeedViewModel (kind 13); both view models
                // see one holder only if its definition is registered as a single.
                return AuthViewModel(
                    scope.get<LoginUseCase>(),
                    scope.get<LogoutUseCase>(),
                    scope.get<RefreshUseCase>(),
                    scope.get<UserFetcher>(),
                    scope.get<CredentialsFetcher>(),
                    scope.get<UserSource>(),
                    scope.get<WebSocketManager>(),
                    scope.get<PrefsStore>(),
                    scope.get<StateFlowHolder>(),
                    scope.get<StatusEventHolder>(),
                    scope.get<DataRepository>()
                )
            }
            13 -> {
                val scope = p1 as Scope
                return FeedViewModel(
                    scope.get<ItemSearchUseCase>(),
                    scope.get<ItemDetailUseCase>(),
                    scope.get<ItemSyncUseCase>(),
                    scope.get<ItemCacheUseCase>(),
                    scope.get<ItemListUseCase>(),
                    scope.get<StateFlowHolder>(),
                    scope.get<ItemUpdateUseCase>(),
                    scope.get<PostsApi>(),
                    scope.get<ChatRepository>(),
                    scope.get<ConnectivityMonitor>(),
                    scope.get<ConnectivityStore>()
                )
            }
            14 -> {
                val scope = p1 as Scope
                return ChatListViewModel(
                    scope.get<GetChannelsUseCase>(),
                    scope.get<AuthRepository>(),
                    scope.get<UserSource>(),
                    scope.get<UserFetcher>(),
                    scope.get<WebSocketManager>(),
                    scope.get<InitChunkedRequest>(),
                    scope.get<MessageEventBus>(),
                    scope.get<ChatActionConstants>(),
                    scope.get<ProbeRecorder>(),
                    scope.get<Cache>(),
                    scope.get<ConnectivityMonitor>(),
                    scope.get<ConnectivityStore>()
                )
            }
            15 -> {
                val scope = p1 as Scope
                // Resolving JobManager here pulls in kinds 26, 25, 18, 19, 20 and 22, so creating
                // this view model builds the whole job stack.
                return ChatViewModel(
                    scope.get<LoadMessagesUseCase>(),
                    scope.get<DeleteAction>(),
                    scope.get<SendMessageUseCase>(),
                    scope.get<AuthRepository>(),
                    scope.get<WebSocketManager>(),
                    scope.get<ChunkedUploadService>(),
                    scope.get<UserSource>(),
                    scope.get<DataRepository>(),
                    scope.get<InitChunkedRequest>(),
                    scope.get<ChatActionConstants>(),
                    scope.get<JobManager>(),
                    scope.get<JobRepositoryHolder>(),
                    scope.get<ChatEventHolder>()
                )
            }
            16 -> {
                val scope = p1 as Scope
                return JobLifecycleObserver(
                    scope.get<JobManager>(),
                    scope.get<ClientJobMetricsBatcher>(),
                    scope.get<UserSource>(),
                    scope.get<MetricsBatcher>()
                )
            }
            17 -> {
                // Reports a job that failed permanently to the log, Sentry and the crash reporter.
                val jobType = p1 as String
                // Both arguments must be non-null Strings: p1 is the job type and p2 the error
                // text.
                val error = p2 as String
                Log.w("JobRunner", "permanent failure: type=" + jobType + " error=" + error)
                // Each reporting step has its own try, so a Sentry failure does not skip the
                // crash-reporter step, and no reporting error reaches the caller.
                try {
                    Sentry.withScope(ActionDispatcher(jobType, 4, error))
                } catch (ignored: Throwable) {}
                try {
                    val exception = RuntimeException("JobRunner permanent failure: " + jobType + " — " + error)
                    // The full error goes into the exception message, while the extra holds it
                    // after StringUtils.take with 500; the job type is kept unchanged.
                    val extras = CollectionsUtil.mapOf("job_type" to jobType, "error" to StringUtils.take(500, error))
                    // The inner catch logs send failures under the CrashReporter tag; the outer
                    // catch silently drops failures in building the exception or extras.
                    try {
                        CrashReporter.send(CrashReporter.createEvent(exception, false, extras))
                    } catch (e: Throwable) {
                        Log.w("CrashReporter", "capture failed: " + e.message)
                    }
                } catch (ignored: Throwable) {}
                return Unit
            }
            18 -> {
                val scope = p1 as Scope
                return JobStore(scope.get<AppDatabase>())
            }
            19 -> {
                val scope = p1 as Scope
                return ChatJobExecutor(
                    scope.get<ChunkedUploadService>(),
                    scope.get<ChatApi>(),
                    scope.get<ProfileApi>(),
                    scope.get<MessageCache>()
                )
            }
            20 -> {
                val scope = p1 as Scope
                return JobsContextHolder(scope.androidContext())
            }
            21 -> {
                val scope = p1 as Scope
                return MetricsApi(scope.get<ApiClient>())
            }
            22 -> {
                val scope = p1 as Scope
                val apiClient = scope.get<ApiClient>()
                // SuspendTaskOne is built inline with a null second argument instead of being
                // resolved, so it belongs to this batcher alone; kind 24 does the same with
                // SuspendTaskTwo.
                return ClientJobMetricsBatcher(scope.get<MetricsApi>(), SuspendTaskOne(apiClient, null))
            }
            23 -> {
                val scope = p1 as Scope
                return PerfMetricsApi(scope.get<ApiClient>())
            }
            24 -> {
                val scope = p1 as Scope
                val apiClient = scope.get<ApiClient>()
                return MetricsBatcher(scope.get<PerfMetricsApi>(), SuspendTaskTwo(apiClient, null))
            }
            25 -> {
                val scope = p1 as Scope
                // A new DefinitionDispatcher(17) is passed as the callback, so any call
                // JobRunConfig makes on it with a job type and error runs the reporting branch
                // above.
                return JobRunConfig(
                    scope.get<JobStore>(),
                    scope.get<ChatJobExecutor>(),
                    scope.get<JobsContextHolder>(),
                    DefinitionDispatcher(17),
                    scope.get<ClientJobMetricsBatcher>()
                )
            }
            26 -> {
                val scope = p1 as Scope
                return JobManager(scope.get<JobStore>(), scope.get<JobRunConfig>())
            }
            // The remaining kinds are no-op callbacks.
            27 -> {
                // The casts only check types: a null or mismatched argument throws; otherwise
                // nothing happens and Unit is returned.
                p1 as String
                p2 as Int
                return Unit
            }
            28 -> {
                p1 as String
                p2 as Long
                return Unit
            }
            else -> {
                // Any kind not matched above, such as 29 or -1, lands here and expects two
                // Strings.
                p1 as String
                p2 as String
                return Unit
            }
        }
    }
}
