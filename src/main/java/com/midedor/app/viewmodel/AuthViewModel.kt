/*
 * Holds the app's authentication UI state in one Compose state object and drives it from login,
 * register, logout, guest entry and a startup session check. Each action launches in
 * viewModelScope, awaits a use case that returns a Result, and copies the outcome into uiState,
 * while applyUserStatus turns a user's verification status into the logged-in and pending flags.
 * On construction the stored session is restored first: cached routing is applied, then a server
 * check capped at five seconds runs, and the check is marked complete whatever happens. Observers
 * for socket profile events and the optional buses start next. While a user is pending, two
 * ten-second polls track verification and issued credentials, and stopping the status poll also
 * stops the credentials poll.
 */
package com.midedor.app.viewmodel

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.jobs.JobManager
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.security.AuthPreferences
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.User
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.auth.CheckPendingCredentialsUseCase
import com.midedor.shared.domain.usecase.auth.CheckVerificationUseCase
import com.midedor.shared.domain.usecase.auth.LoginUseCase
import com.midedor.shared.domain.usecase.auth.LogoutUseCase
import com.midedor.shared.domain.usecase.auth.RegisterUseCase
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onEach
import org.koin.core.context.GlobalContext

/**
 * ViewModel для аутентификации с поддержкой pending-верификации.
 */
class AuthViewModel(
    private val loginUseCase: LoginUseCase,
    private val registerUseCase: RegisterUseCase,
    private val logoutUseCase: LogoutUseCase,
    internal val checkVerificationUseCase: CheckVerificationUseCase,
    private val checkPendingCredentialsUseCase: CheckPendingCredentialsUseCase,
    internal val authRepository: AuthRepository,
    internal val webSocketManager: WebSocketManager,
    internal val authPreferences: AuthPreferences,
    private val feedAccessBus: FeedAccessBus? = null,
    private val authFailureBus: AuthFailureBus? = null,
    private val profileRepository: ProfileRepository? = null,
) : ViewModel() {

    /**
     * Single source of truth for UI state.
     *
     * `isAuthChecked` is set to `true` once the initial auth check in
     * `checkAuthState()` has finished.
     */
    var uiState by mutableStateOf(AuthUiState())
        /**
         * Writes are limited to this module; code in other modules can only read the state.
         */
        internal set

    // Login hint flows. Seeded from AuthPreferences in the ctor; flipped on
    // successful login/register; reset on logout.
    internal val _hasEverLoggedIn = MutableStateFlow(authPreferences.hasEverLoggedIn)
    /**
     * The starting value is read from AuthPreferences once, in the constructor, so both are
     * written together on login and register to keep them in step.
     */
    val hasEverLoggedIn: StateFlow<Boolean> = _hasEverLoggedIn.asStateFlow()

    internal val _lastLoginIdentifier = MutableStateFlow(authPreferences.lastLoginIdentifier)
    val lastLoginIdentifier: StateFlow<String> = _lastLoginIdentifier.asStateFlow()

    /**
     * At most one job of each kind is held: each start method cancels the previous job first, so
     * repeated calls never stack pollers.
     */
    private var statusPollingJob: Job? = null
    private var credentialsPollingJob: Job? = null

    /**
     * The session check is launched before the observers; an observer whose optional bus is null
     * returns without launching anything.
     */
    init {
        checkAuthState()
        observeProfileUpdatedEvents()
        observeFeedAccessBus()
        observeAuthFailureBus()
    }

    fun login(identifier: String, password: String) {
        viewModelScope.launch {
            // Clearing the old error before the call keeps a stale message from showing while the
            // new request runs.
            uiState = uiState.copy(isLoading = true, error = null)

            loginUseCase(identifier, password)
                .onSuccess { response ->
                    val isPending = response.user.verificationStatus == VerificationStatus.PENDING

                    // The hint is persisted for the next launch and also pushed to the flows so
                    // the current screen updates at once.
                    authPreferences.hasEverLoggedIn = true
                    authPreferences.lastLoginIdentifier = identifier
                    _hasEverLoggedIn.value = true
                    _lastLoginIdentifier.value = identifier

                    // The response user carries the consent timestamp, so consent is marked known
                    // straight away.
                    uiState = uiState.copy(
                        isLoading = false,
                        isLoggedIn = !isPending,
                        isPending = isPending,
                        isGuest = false,
                        canDmAdmin = response.user.canDmAdmin,
                        canDmAnna = response.user.canDmAnna,
                        screenshotsAllowed = response.user.screenshotsAllowed,
                        specialCategoryConsentAt = response.user.specialCategoryConsentAt,
                        consentStatusKnown = true,
                        user = response.user,
                    )
                    // The session id is set before recording, so the login breadcrumb already
                    // carries the user id.
                    MediaUploadBreadcrumbs.sessionId = response.user.id
                    MediaUploadBreadcrumbs.record("session.login")
                    // The check comes first so the message string is only built when debug logging
                    // is on.
                    if (DebugLogSettings.isEnabledFast()) {
                        DebugLog.record(
                            DebugLog.Category.LIFECYCLE,
                            "login success userId=${response.user.id} role=${response.user.role}",
                        )
                    }
                }
                .onFailure { error ->
                    uiState = uiState.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }

    fun register(name: String, identifier: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true, error = null)

            registerUseCase(name, identifier)
                .onSuccess { response ->
                    // Register always results in pending status
                    authPreferences.hasEverLoggedIn = true
                    authPreferences.lastLoginIdentifier = identifier
                    _hasEverLoggedIn.value = true
                    _lastLoginIdentifier.value = identifier

                    // The routing flags are fixed to pending here, whatever verification status
                    // the response user carries.
                    uiState = uiState.copy(
                        isLoading = false,
                        isLoggedIn = false,
                        isPending = true,
                        isGuest = false,
                        canDmAdmin = response.user.canDmAdmin,
                        canDmAnna = response.user.canDmAnna,
                        screenshotsAllowed = response.user.screenshotsAllowed,
                        specialCategoryConsentAt = response.user.specialCategoryConsentAt,
                        consentStatusKnown = true,
                        user = response.user,
                    )
                }
                .onFailure { error ->
                    uiState = uiState.copy(
                        isLoading = false,
                        error = error.message
                    )
                }
        }
    }

    fun logout(context: Context) {
        // Polling is stopped synchronously, before the launch, so no poll result can write pending
        // status or credentials into the reset state.
        stopStatusPolling()
        viewModelScope.launch {
            // Signed out at once, as the welcome screen the caller opens shows: the start destination
            // follows isLoggedIn, so a later reset would throw a user who went on to the login or
            // register screen back to it. Every UI field goes back to its default except the finished
            // auth check, which keeps the navigation host in place; loading shows while the session
            // is being torn down.
            uiState = AuthUiState(isAuthCheckComplete = true, isLoading = true)
            // The order is: push token removed, socket closed, background workers stopped, logout
            // use case, stored auth cleared, then local data wiped.
            PushTokenRegistration.deleteTokenForCurrentDevice(context)
            webSocketManager.disconnect()
            // Stop JobManager workers; JobManager is taken from the root Koin scope.
            runCatching {
                GlobalContext.get().get<JobManager>().stop()
            }
            logoutUseCase()
            authPreferences.clear()
            // Wipe local data on a background dispatcher.
            withContext(Dispatchers.IO) {
                LogoutCacheWipe(context)()
            }
            // Reset the login hint flows.
            _hasEverLoggedIn.value = false
            _lastLoginIdentifier.value = ""
            // Only the loading flag changes here; the other fields keep the defaults set at the
            // start of logout.
            uiState = uiState.copy(isLoading = false)
            // Recorded before sessionId (the user id) is cleared, so the logout event still carries it.
            MediaUploadBreadcrumbs.record("session.logout")
            MediaUploadBreadcrumbs.sessionId = null
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(DebugLog.Category.LIFECYCLE, "logout explicit")
            }
        }
    }

    /**
     * Continue as guest without authentication.
     */
    fun continueAsGuest() {
        // Only the routing flags change; user, error and permission fields keep their current
        // values.
        uiState = uiState.copy(isGuest = true, isLoggedIn = false, isPending = false)
    }

    fun clearError() {
        uiState = uiState.copy(error = null)
    }

    /**
     * Dismiss the pending credentials modal.
     */
    fun dismissCredentials() {
        // This clears the modal locally only; the credentials poll sets it again on its next
        // non-null result.
        uiState = uiState.copy(pendingCredentials = null)
    }

    /**
     * Acknowledge credentials and dismiss the modal.
     */
    fun acknowledgeCredentials() {
        // Without a signed-in user there is no id to acknowledge, so the call does nothing.
        val userId = uiState.user?.id ?: return
        viewModelScope.launch {
            checkPendingCredentialsUseCase.acknowledge(userId)
            // The result of acknowledge is not checked; the modal is cleared once the call
            // returns.
            uiState = uiState.copy(pendingCredentials = null)
        }
    }

    fun refreshVerificationStatus() {
        viewModelScope.launch {
            // Loading is cleared after the result is handled, so it ends on both success and
            // failure.
            uiState = uiState.copy(isLoading = true)

            checkVerificationUseCase().onSuccess { user ->
                applyUserStatus(user, consentKnown = true)
            }.onFailure {
                // Ignore errors - keep current status
            }

            uiState = uiState.copy(isLoading = false)
        }
    }

    /**
     * Фоновый пересчёт feed_access / прав чата с сервера.
     */
    fun refreshProfileIfAuthenticated() {
        // Pending and guest users are skipped, so this never turns a pending session into a
        // logged-in one.
        if (!uiState.isLoggedIn) return
        viewModelScope.launch {
            // No loading flag is set, so this refresh runs without any visible indicator.
            checkVerificationUseCase().onSuccess { user ->
                applyUserStatus(user, consentKnown = true)
            }.onFailure {
                // Ошибки игнорируем — текущий статус сохраняется.
            }
        }
    }

    fun markFeedAccessDenied() {
        val u = uiState.user ?: return
        // This only ever turns access off; access is granted again only by the server event
        // handler or a status refresh.
        if (u.feedAccess) {
            uiState = uiState.copy(user = u.copy(feedAccess = false))
        }
    }

    /**
     * Applies authoritative admin opt-in value from server WS event.
     */
    fun applyProfileUpdatedFromServer(feedAccess: Boolean) {
        val u = uiState.user ?: return
        // Unlike markFeedAccessDenied, the server value is applied in both directions.
        if (u.feedAccess != feedAccess) {
            uiState = uiState.copy(user = u.copy(feedAccess = feedAccess))
        }
    }

    private fun observeProfileUpdatedEvents() {
        viewModelScope.launch {
            // The collection lasts as long as viewModelScope and stops when the view model is
            // cleared.
            webSocketManager.events
                .filterIsInstance<WebSocketEvent.ProfileUpdated>()
                .collect { event ->
                    applyProfileUpdatedFromServer(event.feedAccess)
                }
        }
    }

    private fun observeFeedAccessBus() {
        val bus = feedAccessBus ?: return
        // The observer gets this view model and runs until viewModelScope is cancelled.
        viewModelScope.launch { FeedAccessBusObserver(bus, this@AuthViewModel)() }
    }

    private fun observeAuthFailureBus() {
        val bus = authFailureBus ?: return
        viewModelScope.launch { AuthFailureBusObserver(bus, this@AuthViewModel)() }
    }

    fun startStatusPolling() {
        stopStatusPolling()
        statusPollingJob = viewModelScope.launch {
            // Each polled user goes through applyUserStatus; for example, a REJECTED result sets
            // isLoggedIn and isPending to false and then cancels this same job, together with the
            // credentials poll.
            checkVerificationUseCase.poll(intervalMs = 10_000L)
                .onEach { status ->
                    applyUserStatus(status, consentKnown = true)
                    // If no longer pending, stop polling
                    if (status.verificationStatus != VerificationStatus.PENDING) {
                        stopStatusPolling()
                    }
                }
                .catch { /* ignore polling errors */ }
                .collect()
        }
        // Also start polling for pending credentials
        startCredentialsPolling()
    }

    fun stopStatusPolling() {
        statusPollingJob?.cancel()
        statusPollingJob = null
        stopCredentialsPolling()
    }

    private fun startCredentialsPolling() {
        stopCredentialsPolling()
        // With no user in state there is no id to poll for, so the credentials poll silently does
        // not start.
        val userId = uiState.user?.id ?: return
        credentialsPollingJob = viewModelScope.launch {
            checkPendingCredentialsUseCase.poll(userId, intervalMs = 10_000L)
                .onEach { credentials ->
                    if (credentials != null) {
                        uiState = uiState.copy(pendingCredentials = credentials)
                    }
                }
                .catch { /* ignore polling errors */ }
                .collect()
        }
    }

    private fun stopCredentialsPolling() {
        credentialsPollingJob?.cancel()
        credentialsPollingJob = null
    }

    private fun checkAuthState() {
        viewModelScope.launch {
            try {
                // When no session is stored nothing is set here, and the finally block only marks
                // the check complete.
                if (authRepository.isLoggedIn()) {
                    // Apply the stored user first, before the session restore below.
                    val cached = authRepository.getStoredUser()
                    if (cached != null) {
                        // The stored user's consent is not trusted as known; consentStatusKnown
                        // becomes true only from the profile cache below or a later server check.
                        applyUserStatus(cached, consentKnown = false)
                        // Hydrate consent state from the profile cache.
                        profileRepository?.getCached()?.also { prof ->
                            uiState = uiState.copy(
                                specialCategoryConsentAt = prof.specialCategoryConsentAt,
                                consentStatusKnown = true,
                            )
                        }
                    } else {
                        // Without a stored user, routing goes to the logged-in state with user
                        // still null until the verification below returns.
                        uiState = uiState.copy(
                            isLoggedIn = true,
                            isPending = false,
                            isGuest = false,
                        )
                    }
                    // Best-effort session restore, limited to 5 seconds.
                    try {
                        // Only the timeout is caught; after 5000 ms the verification is cancelled
                        // and cached routing stays, while any other exception still passes through
                        // the finally block.
                        withTimeout(5_000L) { CheckAuthStateVerification(this@AuthViewModel)() }
                    } catch (_: TimeoutCancellationException) {
                        // Keep cached routing.
                    }
                }
            } finally {
                // The auth check is marked as done on every path.
                uiState = uiState.copy(isAuthCheckComplete = true)
            }
        }
    }

    /**
     * PENDING gives isLoggedIn false and isPending true; REJECTED gives both false; any other
     * status gives isLoggedIn true. consentStatusKnown only moves from false to true, so a call
     * with consentKnown = false never clears it.
     */
    internal fun applyUserStatus(user: User, consentKnown: Boolean = false) {
        val isPending = user.verificationStatus == VerificationStatus.PENDING
        val isRejected = user.verificationStatus == VerificationStatus.REJECTED
        uiState = uiState.copy(
            isLoggedIn = !isPending && !isRejected,
            isPending = isPending,
            canDmAdmin = user.canDmAdmin,
            canDmAnna = user.canDmAnna,
            screenshotsAllowed = user.screenshotsAllowed,
            specialCategoryConsentAt = user.specialCategoryConsentAt,
            user = user,
            consentStatusKnown = uiState.consentStatusKnown || consentKnown,
        )
    }

    /** Grant Art.9 special-category consent. Does nothing without a
     *  `profileRepository`. */
    fun grantSpecialCategoryConsent() {
        // The log records whether a profile repository was injected, because without one the grant
        // is skipped.
        Log.d("AuthVM", "[CONSENT] grantSpecialCategoryConsent() called, repo=${profileRepository != null}")
        val repo = profileRepository
        if (repo == null) {
            Log.e("AuthVM", "[CONSENT] profileRepository is NULL — consent will not be granted!")
            return
        }
        viewModelScope.launch {
            // The call gets the repository and this view model, and runs in viewModelScope.
            GrantSpecialCategoryConsentCall(repo, this@AuthViewModel)()
        }
    }

    /** Revoke Art.9 special-category consent. Does nothing without a
     *  `profileRepository`. */
    fun revokeSpecialCategoryConsent(context: android.content.Context) {
        // Without a repository this returns silently, while the grant path logs an error in the
        // same case.
        val repo = profileRepository ?: return
        viewModelScope.launch {
            RevokeSpecialCategoryConsentCall(repo, this@AuthViewModel, context)()
        }
    }
}
