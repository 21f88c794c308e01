package com.midedor.shared.di

import com.midedor.shared.chat.send.JobRepositoryAdapter
import com.midedor.shared.chat.send.JobRepositoryPort
import com.midedor.shared.chat.send.SendPipeline
import com.midedor.shared.chat.send.SendPipelineImpl
import com.midedor.shared.data.api.AdminApi
import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.AuthApi
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.ConsultationApi
import com.midedor.shared.data.api.FeedApi
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.MetaApi
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.data.repository.AuthRepositoryImpl
import com.midedor.shared.data.repository.ChatRepositoryImpl
import com.midedor.shared.data.repository.FeedRepositoryImpl
import com.midedor.shared.data.repository.MediaRepositoryImpl
import com.midedor.shared.data.repository.ProfileRepositoryImpl
import com.midedor.shared.data.repository.chat.ChannelCacheRepository
import com.midedor.shared.data.repository.chat.ChatCacheRepository
import com.midedor.shared.data.repository.chat.MediaBlobIndexRepository
import com.midedor.shared.data.repository.chat.PermissionsCacheRepository
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.data.storage.TokenStorageFactory
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.AuthFailureReason
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.repository.FeedRepository
import com.midedor.shared.domain.repository.MediaRepository
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.chat.GetChannelsUseCase
import com.midedor.shared.domain.usecase.chat.GetMessagesUseCase
import com.midedor.shared.domain.usecase.chat.ObserveMessagesUseCase
import com.midedor.shared.domain.usecase.chat.SendMessageUseCase
import com.midedor.shared.jobs.runner.JobRepository
import kotlinx.serialization.json.Json
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Shared Koin module. Provides:
 * - Network layer (API clients, WebSocket manager)
 * - Token storage
 * - Data layer (Repositories)
 * - Domain layer (UseCases)
 *
 * @param baseUrl REST API base URL (e.g. "https://api.app.example")
 * @param wsUrl   WebSocket base URL (e.g. "wss://api.app.example")
 * @param appVersion app version passed to ApiClient
 */
fun sharedModule(
    baseUrl: String,
    wsUrl: String,
    onAuthFailure: ((AuthFailureReason) -> Unit)? = null,
    appVersion: String = "",
    wsConnectTimingCallback: (suspend (Long, Boolean) -> Unit)? = null,
): Module {
    // Sanity checks — reject non-secure URLs except local development hosts.
    require(baseUrl.startsWith("https://") || baseUrl.contains("localhost") || baseUrl.contains("10.0.2.2")) {
        "BASE_URL must use HTTPS in production (got: $baseUrl)"
    }
    require(wsUrl.startsWith("wss://") || wsUrl.contains("localhost") || wsUrl.contains("10.0.2.2")) {
        "WS_URL must use WSS in production (got: $wsUrl)"
    }
    return module {
        single<Json> {
            // Unknown keys are ignored and parsing is lenient, so extra fields
            // in server payloads don't break decoding.
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
                prettyPrint = false
                // Together with encodeDefaults, default-valued properties are always written on
                // encode. On decode, a null or unknown enum value for a non-null property with a
                // default falls back to that default instead of failing.
                coerceInputValues = true
            }
        }

        single<TokenStorage> {
            // TokenStorageFactory is not defined in this module, so a module that provides it must
            // be loaded alongside, or the first TokenStorage lookup fails.
            get<TokenStorageFactory>().create()
        }

        single<MidedorDatabase> {
            // The same applies to DatabaseDriverFactory. Being a single, the driver is created
            // once and shared by every repository that asks for the database.
            MidedorDatabase(get<DatabaseDriverFactory>().create())
        }

        // Every API below shares this one ApiClient, and with it the same token storage and
        // auth-failure callback.
        single<ApiClient> {
            ApiClient(
                baseUrl = baseUrl,
                tokenStorage = get(),
                onAuthFailure = onAuthFailure,
                appVersion = appVersion,
            )
        }

        // API clients
        single<AuthApi> { AuthApi(get<ApiClient>()) }
        single<FeedApi> { FeedApi(get<ApiClient>()) }
        single<ChatApi> { ChatApi(get<ApiClient>()) }
        single<MediaApi> { MediaApi(get<ApiClient>()) }
        single<ProfileApi> { ProfileApi(get<ApiClient>()) }
        single<AdminApi> { AdminApi(get<ApiClient>()) }
        single<ConsultationApi> { ConsultationApi(get<ApiClient>()) }
        // MetaApi is built from baseUrl alone and does not go through the shared ApiClient.
        single<MetaApi> { MetaApi(baseUrl) }
        // WebSocketManager needs an auth-refresh callback. We delegate to
        // AuthRepository.refresh() from a lazy resolver — AuthRepository
        // transitively depends on ChatRepository, which depends on
        // WebSocketManager; resolving lazily breaks the cycle. Errors are
        // mapped to the bool we pass back.
        single<WebSocketManager> {
            WebSocketManager(
                wsUrl = wsUrl,
                tokenStorage = get(),
                json = get(),
                refreshTokens = {
                    val result = get<AuthRepository>().refresh()
                    val err = result.exceptionOrNull()
                    when {
                        // A successful refresh is the only path that returns true to
                        // WebSocketManager.
                        err == null -> true
                        // InvalidRefreshToken = real auth failure — wipe state, signal session expired.
                        err is AuthApi.InvalidRefreshTokenException -> {
                            // Tokens are cleared before onAuthFailure runs, so the callback
                            // already sees emptied storage. When onAuthFailure is null, only the
                            // wipe happens and false is still returned.
                            get<TokenStorage>().clearAll()
                            onAuthFailure?.invoke(AuthFailureReason.TokenInvalid)
                            false
                        }
                        // Other errors: keep the session, just report the failure.
                        else -> false
                    }
                },
                // wsConnectTimingCallback is forwarded to WebSocketManager.
                onWsConnectMs = wsConnectTimingCallback,
            )
        }

        // Chat cache repos.
        single<ChatCacheRepository> {
            // The database is resolved once here. getCurrentUserId reads the auth-token row on
            // every call and yields null when no row exists.
            val db = get<MidedorDatabase>()
            ChatCacheRepository(
                database = db,
                json = get(),
                currentUserIdProvider = {
                    db.midedorDbQueries.getAuthTokens().executeAsOneOrNull()?.user_id
                },
            )
        }

        single<ChannelCacheRepository> {
            ChannelCacheRepository(database = get())
        }

        single<PermissionsCacheRepository> {
            PermissionsCacheRepository(database = get())
        }

        single<MediaBlobIndexRepository> {
            MediaBlobIndexRepository(database = get())
        }

        single<ChatRepository> {
            ChatRepositoryImpl(
                chatApi = get(),
                webSocketManager = get(),
                database = get(),
                tokenStorage = get(),
                json = get(),
                injectedCache = get(),
                permissionsCache = get(),
            )
        }

        single<AuthRepository> {
            // Resolving this also creates ChatRepository and WebSocketManager if they do not exist
            // yet.
            AuthRepositoryImpl(
                authApi = get(),
                profileApi = get(),
                tokenStorage = get(),
                database = get(),
                chatRepository = get(),
            )
        }

        single<FeedRepository> { FeedRepositoryImpl(feedApi = get(), database = get(), json = get()) }

        single<ProfileRepository> {
            ProfileRepositoryImpl(
                profileApi = get(),
                mediaApi = get(),
                database = get(),
            )
        }

        single<MediaRepository> { MediaRepositoryImpl(mediaApi = get()) }

        // MARK: - SendPipeline

        // JobRepositoryPort wraps the concrete jobs-runner JobRepository so
        // SendPipelineImpl depends only on the port interface.
        single<JobRepositoryPort> {
            // JobRepository is also resolved from outside this module.
            JobRepositoryAdapter(get<JobRepository>())
        }

        // SendPipeline — shared send contract built on JobRepositoryPort.
        single<SendPipeline> {
            SendPipelineImpl(
                jobRepository = get(),
            )
        }

        // Channel use cases
        factory { GetChannelsUseCase(chatRepository = get()) }

        // Message use cases
        factory { GetMessagesUseCase(chatRepository = get()) }
        // These use cases are factories, so each injection gets a new instance. They all wrap the
        // single ChatRepository.
        factory { SendMessageUseCase(chatRepository = get()) }
        factory { ObserveMessagesUseCase(chatRepository = get()) }
    }
}
