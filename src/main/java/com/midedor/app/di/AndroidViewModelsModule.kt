/*
 * Builds the Android half of the Koin dependency graph: the context-backed services and event
 * buses are registered as lazily created singletons, the remaining auth and consultation use cases
 * as factories, and every screen ViewModel is registered so its constructor arguments are resolved
 * by type from this and any other loaded modules. Because buses and cache flags are singletons,
 * ViewModels that name the same bus receive one shared instance, which is how they exchange
 * events. Each argument resolved with get() must have exactly one binding for its type in the
 * started graph, or Koin fails when the dependent object is first created.
 */
package com.midedor.app.di

import com.midedor.app.cache.AndroidOfflineCacheTelemetrySink
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.data.NotificationPreferencesRepository
import com.midedor.app.feature.version.MinVersionCheck
import com.midedor.app.feature.version.VersionFetcher
import com.midedor.app.network.NetworkMonitor
import com.midedor.app.security.AppLockManager
import com.midedor.app.security.AuthPreferences
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.app.viewmodel.AppLockViewModel
import com.midedor.app.viewmodel.AuthFailureBus
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChannelReadBus
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.ConsultationViewModel
import com.midedor.app.viewmodel.FeedAccessBus
import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.app.viewmodel.MediaPurgedBus
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.app.viewmodel.NotificationSettingsViewModel
import com.midedor.app.viewmodel.PostsByTagViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.app.viewmodel.PushReceivedBus
import com.midedor.shared.cache.OfflineCacheTelemetrySink
import com.midedor.shared.data.api.MetaApi
import com.midedor.shared.data.repository.MediaCacheCleaner
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.auth.CheckPendingCredentialsUseCase
import com.midedor.shared.domain.usecase.auth.CheckVerificationUseCase
import com.midedor.shared.domain.usecase.auth.DeleteSessionUseCase
import com.midedor.shared.domain.usecase.auth.GetSessionsUseCase
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import com.midedor.shared.domain.usecase.auth.LogoutUseCase
import com.midedor.shared.domain.usecase.auth.RegisterUseCase
import com.midedor.shared.domain.usecase.consultation.CreateConsultationUseCase

import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Android-specific bindings for the Koin graph, organised into two blocks:
 *
 * 1. **Singletons** (`single`): components whose constructors need an
 *    [android.content.Context], the app-wide event buses, the offline cache
 *    flags and telemetry sink, the minimum version check, and the
 *    notification preferences reader backed by [ProfileRepository].
 * 2. **ViewModels** (`viewModel`): a new instance is created on each resolution.
 */
val androidViewModelsModule = module {

    // Only ChatListViewModel and ChatRoomViewModel take this repository below, so both see the
    // same instance; NotificationSettingsViewModel goes to ProfileRepository directly.
    single {
        NotificationPreferencesRepository(get<ProfileRepository>())
    }

    // androidContext() returns the context registered when Koin was started, so these singletons
    // never hold an Activity.
    single { NetworkMonitor(androidContext()) }
    single { AppLockManager(androidContext()) }
    single { AuthPreferences(androidContext()) }
    // Each bus here is one object per container: ChannelReadBus is injected into both the chat
    // list and the chat room, and FeedAccessBus into both AuthViewModel and FeedViewModel.
    single { AuthFailureBus() }
    single { ChannelReadBus() }
    single { PushReceivedBus() }
    single { MediaPurgedBus() }
    single { FeedAccessBus() }
    single { OfflineCacheFlags(androidContext()) }
    // Bound under the interface type, so a get() that asks for OfflineCacheTelemetrySink resolves
    // to this Android implementation.
    single<OfflineCacheTelemetrySink> { AndroidOfflineCacheTelemetrySink() }
    // The media blob cache (MediaBlobFileStore's folder) is capped like the app's other media caches
    // (100 MB); the cleaner deletes the files its index names.
    single {
        // The cap evaluates to 104,857,600 bytes in Long arithmetic, and File.delete reports a
        // failed deletion by returning false rather than throwing.
        MediaCacheCleaner(
            index = get(),
            capBytes = 100L * 1024 * 1024,
            deleteFile = { path -> File(path).delete() },
            telemetry = get(),
        )
    }
    single {
        // MetaApi.fetch() reads the same min-supported-version endpoint the check expects.
        val metaApi = get<MetaApi>()
        // MetaApi is resolved once, when this singleton is first built, and the anonymous adapter
        // keeps that instance for every later fetch.
        MinVersionCheck(object : VersionFetcher { override suspend fun fetch() = metaApi.fetch() })
    }

    // Use cases the shared modules leave unbound, as factories like the chat use cases there.
    factory { LoginUseCase(get()) }
    // Every factory returns a new use case on each get(), and each passes its single dependency
    // resolved by constructor parameter type.
    factory { RegisterUseCase(get()) }
    factory { LogoutUseCase(get()) }
    factory { CheckVerificationUseCase(get()) }
    factory { CheckPendingCredentialsUseCase(get()) }
    factory { GetSessionsUseCase(get()) }
    factory { DeleteSessionUseCase(get()) }
    factory { CreateConsultationUseCase(get()) }

    // AuthViewModel draws on both buses it publishes or listens on, along with AuthPreferences,
    // which is backed by the same context singleton as the app lock.
    viewModel {
        AuthViewModel(
            loginUseCase = get(),
            registerUseCase = get(),
            logoutUseCase = get(),
            checkVerificationUseCase = get(),
            checkPendingCredentialsUseCase = get(),
            authRepository = get(),
            webSocketManager = get(),
            authPreferences = get(),
            feedAccessBus = get(),
            authFailureBus = get(),
            profileRepository = get()
        )
    }

    // OfflineCacheFlags and the telemetry sink are the same instances handed to ChatListViewModel,
    // so a flag read in one screen matches the other.
    viewModel {
        FeedViewModel(
            getFeedUseCase = get(),
            getPostUseCase = get(),
            likePostUseCase = get(),
            getCommentsUseCase = get(),
            addCommentUseCase = get(),
            feedAccessBus = get(),
            getPinnedContentUseCase = get(),
            feedApi = get(),
            feedRepository = get(),
            offlineCacheFlags = get(),
            offlineCacheTelemetrySink = get()
        )
    }

    // channelReadBus here and in ChatRoomViewModel is one object, so a channel read in the room
    // can reach the list.
    viewModel {
        ChatListViewModel(
            getChannelsUseCase = get(),
            chatRepository = get(),
            authRepository = get(),
            checkVerificationUseCase = get(),
            webSocketManager = get(),
            channelReadBus = get(),
            pushReceivedBus = get(),
            notificationPreferencesRepository = get(),
            channelCacheRepository = get(),
            offlineCacheFlags = get(),
            offlineCacheTelemetrySink = get()
        )
    }

    // mediaPurgedBus is injected only into this ViewModel within this module.
    viewModel {
        ChatRoomViewModel(
            getMessagesUseCase = get(),
            sendMessageUseCase = get(),
            observeMessagesUseCase = get(),
            chatRepository = get(),
            webSocketManager = get(),
            mediaApi = get(),
            authRepository = get(),
            profileRepository = get(),
            channelReadBus = get(),
            notificationPreferencesRepository = get(),
            jobManager = get(),
            sendPipeline = get(),
            mediaPurgedBus = get()
        )
    }

    // ProfileViewModel receives the session use cases as fresh factory instances each time it is
    // constructed.
    viewModel {
        ProfileViewModel(
            getProfileUseCase = get(),
            updateProfileUseCase = get(),
            getSessionsUseCase = get(),
            deleteSessionUseCase = get(),
            profileRepository = get(),
            authRepository = get(),
            offlineCacheFlags = get()
        )
    }

    viewModel {
        NotificationSettingsViewModel(
            profileRepository = get()
        )
    }

    viewModel {
        AdminViewModel(
            adminApi = get(),
            feedRepository = get()
        )
    }

    // The context is passed explicitly, unlike the other ViewModels, which depend only on resolved
    // services.
    viewModel {
        AppLockViewModel(
            appLockManager = get(),
            context = androidContext()
        )
    }

    viewModel {
        ConsultationViewModel(
            createConsultationUseCase = get()
        )
    }

    viewModel {
        PostsByTagViewModel(
            feedRepository = get()
        )
    }

    // ModerationViewModel depends solely on profileApi, which must be bound elsewhere in the graph
    // for this resolution to succeed.
    viewModel {
        ModerationViewModel(
            profileApi = get()
        )
    }

}
