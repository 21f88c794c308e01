/*
 * Koin module that declares the app's singletons: preference stores, the HTTP and API clients,
 * token handling, subscription and billing, repositories and UI helpers. Each `single` builds one
 * shared instance the first time it is requested. `get<T>()` resolves constructor arguments from
 * the container at that moment, so the order of declarations inside the block does not matter.
 */
package app.di3

import app.api.ApiClient
import org.koin.dsl.module

object AppModules {

    val appModule = module {
        // --- Preferences ---
        single { PreferenceStore(provideSettings()) }
        single { SubscriptionPreferenceStore(provideSubscriptionSettings()) }
        single { SourcesPreferenceStore(provideSourcesSettings()) }
        single { FirstRunStore(provideFirstRunSettings()) }

        // --- Network ---
        single { createHttpClient() }
        // The client and token provider take the shared HTTP client and ApiClient, so they all use
        // one connection setup.
        single { ApiClient(get<HttpClient>()) }
        single { ApiTokenProvider(get<PreferenceStore>(), get<ApiClient>()) }
        // Registers the existing ApiClient singleton under the ClientEndpointChanger type, so both
        // lookups return the same object.
        single<ClientEndpointChanger> { get<ApiClient>() }

        // --- Bootstrap ---
        single { AppStartupBootstrapper(get<ApiTokenProvider>()) }

        // --- RevenueCat ---
        single { SubscriptionStatusRemoteSource(get<ApiClient>()) }
        // The repository and manager both take the same SubscriptionStatusRemoteSource instance
        // declared just above.
        single { RevenueCatSubscriptionRepository(get<PreferenceStore>(), get<SubscriptionStatusRemoteSource>(), get<SubscriptionPreferenceStore>()) }
        single { RevenueCatManager(get<PreferenceStore>(), get<RevenueCatSubscriptionRepository>(), get<SubscriptionStatusRemoteSource>()) }
        single { SubscriptionEntitlementMapper() }
        single { BillingRepositoryImpl(get<RevenueCatSubscriptionRepository>(), get<NtfyAuthApiClient>(), get<SourcesLocalDataSource>(), get<SubscriptionEntitlementMapper>(), get<InterestsLocalDataSource>(), get<TopicRepository>(), get<FilterCategoryRepository>()) }

        // --- UI lifecycle ---
        single { UiLifecycleStopper(get<TopicsChangeObserver>(), get<EventsResetter>(), get<DebugConsoleCacheStopper>(), get<BroadcastEvents>()) }

        // --- JobQueue ---
        single { SetTestUrlUseCase(get<ReceiverIngestQueue>(), get<GlobalFilterApplyQueue>()) }

        // --- UI ---
        single { CurrentDateProvider(provideSettings()) }
        single { AutoAddCoordinator(get<ServerSyncCoordinator>(), get<SourcesReadCoordinator>(), get<SourcesWriteCoordinator>(), get<NtfyAuthSessionManager>()) }

        // --- Repositories ---
        single { TagMapRepository(get<NtfyAuthApiClient>(), get<SourcesReadCoordinator>()) }
        single { AccountRepository(get<NtfyAuthApiClient>(), get<AppStartupBootstrapper>(), get<NtfyAuthSessionManager>(), get<TagMapRepository>(), get<DataSyncCoordinator>(), get<PreferenceStore>(), get<SourcesPreferenceStore>()) }
        single { TaskEditorProjectSectionRepository(get<TaskEditorProjectSelectionRepository>(), get<CurrentDateProvider>()) }
        single { SubscriptionRepository(get<NtfyAuthApiClient>(), get<PreferenceStore>(), get<SubscriptionPreferenceStore>(), get<DataSyncCoordinator>()) }

        // --- Use Cases ---
        single { NotificationOpenAction(get<GlobalEventsReceiver>(), get<AppEventsLogger>()) }

        // --- Alerts ---
        single { AlertRetryScheduler(get<PreferenceStore>(), get<AlertSyncStateRepository>(), get<AlertPreferenceStore>()) }

        // --- Logging ---
        single<AppEventsLogger> { NoopAppEventsLogger() }

        // --- Auth UI ---
        single { AuthUiStateFactory(get<isAccountDeletingAuthUiStateFactory>()) }
    }
}
