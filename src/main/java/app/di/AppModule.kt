/*
 * Builds the app's dependency graph into a Koin module when invoked, after checking that the
 * configured base and socket URLs use secure schemes or a local host. Singletons such as the JSON
 * config, token storage, database, API client, per-feature APIs, socket manager, caches and
 * repositories are created by Koin on first request and wired through get(). Store types are
 * factories, so each lookup builds a new instance. The constructor's factories and providers go
 * straight into the API client, socket manager and auth repository.
 */
package app.di

import app.api.ApiClient
import app.api.AuthApi
import app.api.ChatApi
import app.api.ChunkedUploadService
import app.api.ConsultationApi
import app.api.PostsApi
import app.api.ProfileApi
import app.api.RemoteApi
import app.api.VersionApiClient
import app.auth2.CryptoFactory
import app.cache.Cache
import app.cache.MessageCache
import app.cache.Outbox
import app.cache2.AppDatabase
import app.messaging.JobRepositoryContext
import app.messaging.JobRepositoryHolder
import app.model.RttMeasureTask
import app.websocket.WebSocketManager
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import tokenstorage.TokenStorage2

/**
 * App module for API configuration.
 */
class AppModule(
    val httpClientFactory: HttpClientFactory,
    val sessionFactory: Session,
    val storage: StorageFactory,
    val sessionProvider: RttMeasureTask,
    val cacheProvider: ApiSessionProvider
) : (Module) -> Unit {

    val baseUrl = "https://app.example"
    val wsUrl = "wss://app.example/ws"
    val appVersion = "1.0.211 (build 237)"

    override fun invoke(module: org.koin.core.module.Module) {
        // Fail-fast: protocol guards catch accidental HTTP in release.
        require(baseUrl.startsWith("https://") || baseUrl.contains("localhost") || baseUrl.contains("10.0.2.2")) {
            "BASE_URL must use HTTPS in production (got: $baseUrl)"
        }
        // This check matches the base URL check. A failing require throws IllegalArgumentException
        // before any definition is registered.
        require(wsUrl.startsWith("wss://") || wsUrl.contains("localhost") || wsUrl.contains("10.0.2.2")) {
            "WS_URL must use WSS in production (got: $wsUrl)"
        }

        module.single {
            // ignoreUnknownKeys lets server payloads carry extra fields without breaking decoding.
            // encodeDefaults writes default-valued properties into outgoing JSON.
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            }
        }

        // This is bound to the TokenStorage type, so lookups of TokenStorage return this
        // TokenStorage2. Its storage comes from the graph, not from the constructor's storage
        // field.
        module.single<TokenStorage> {
            TokenStorage2(storage = get())
        }


        // getOrNull passes a null scope when no matching definition is registered, instead of
        // failing resolution.
        module.single<AppDatabase> { AppDatabase(scope = getOrNull()) }

        module.single<ApiClient> {
            ApiClient(
                getClient = httpClientFactory,
                baseUrl = baseUrl
            )
        }

        module.single { AuthApi(get()) }
        module.single { PostsApi(get()) }
        module.single { ChatApi(get()) }
        module.single { ChunkedUploadService(get()) }
        module.single { ProfileApi(get()) }
        module.single { RemoteApi(get()) }
        module.single { ConsultationApi(get()) }

        module.single { VersionApiClient() }

        module.single<WebSocketManager> {
            WebSocketManager(
                session = sessionFactory,
                storage = storage,
                rttMeasureTask = sessionProvider,
                getHttpClient = httpClientFactory
            )
        }

        module.single<MessageCache> { MessageCache(appDatabase = get()) }
        module.single<Cache> { Cache(appDatabase = get()) }
        module.single<Outbox> { Outbox(appDatabase = get(), socket = get()) }
        module.single { ChatRepository(chatApi = get(), chatSocket = get(), cache = get(), outbox = get(), profileRepository = get()) }
        module.single { AuthRepository(authApi = get(), onboardScopeProvider = { cacheProvider.getApplicationScope() }) }
        module.single { DataRepository(postsApi = get(), profileApi = get()) }
        module.single { UserSource(sessionProvider = get()) }

        module.single { CryptoFactory.create() }
        module.single { JobRepositoryContext(dataStoreService = get()) }
        module.single { JobRepositoryHolder(context = get()) }

        // Stores: a new instance per request
        module.factory { DraftStore(dataStoreService = get(), scope = inject()) }
        // inject() hands over a lazy reference, so the scope is resolved only when the store first
        // reads it.
        module.factory { ReactionStore(appDatabase = get(), jsonc = get(), scope = inject()) }
        module.factory { NotificationStore(onboardScope = get(), prefs = get(), commands = get(), log = get()) }
        module.factory { ChatSettingsStore(dataStoreService = get(), scope = inject()) }
    }
}
