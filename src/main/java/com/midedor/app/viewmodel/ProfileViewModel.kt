/*
 * Backs a profile screen with one Compose-observed ProfileUiState and actions for loading and
 * editing the profile, uploading an avatar, listing and ending sessions, changing the password,
 * deleting the account and requesting a data export. Most actions launch in viewModelScope, raise
 * a busy flag, await a Result from a use case or repository and fold it into a copy of the current
 * state. The profile is loaded on construction, first from local storage and then from the
 * network. When nothing local exists, friendlyProfileError turns a load failure into user text.
 * Avatar upload runs the picked image through decodeAndCompressToJpeg on the IO dispatcher,
 * uploads the bytes, then saves the returned URL on the profile.
 */
package com.midedor.app.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.auth.DeleteSessionUseCase
import com.midedor.shared.domain.usecase.auth.GetSessionsUseCase
import com.midedor.shared.domain.usecase.profile.GetProfileUseCase
import com.midedor.shared.domain.usecase.profile.UpdateProfileUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Every write below copies uiState as it is at that moment, so fields set meanwhile by another
 * action's coroutine are carried over rather than replaced with values read earlier.
 */
class ProfileViewModel(
    private val getProfileUseCase: GetProfileUseCase,
    private val updateProfileUseCase: UpdateProfileUseCase,
    private val getSessionsUseCase: GetSessionsUseCase,
    private val deleteSessionUseCase: DeleteSessionUseCase,
    private val profileRepository: ProfileRepository,
    private val authRepository: AuthRepository,
    private val offlineCacheFlags: OfflineCacheFlags
) : ViewModel() {

    /**
     * Compose-observable UI state; only this ViewModel writes it.
     */
    private var uiStateHolder: ProfileUiState by mutableStateOf(ProfileUiState())
    /**
     * Every method here both reads and replaces state through this getter.
     */
    val uiState: ProfileUiState get() = uiStateHolder

    /**
     * Starts a profile load as soon as the ViewModel is created, so a cached profile can appear
     * without any call from the UI.
     */
    init {
        loadProfile()
    }

    /**
     * Two-phase load: a local profile is painted first with isLoading still true, then the network
     * result replaces it; t0 only feeds the elapsed times in the debug records.
     */
    fun loadProfile() {
        viewModelScope.launch {
            val t0 = System.currentTimeMillis()
            // Each record sits behind isEnabledFast, so the interpolated message strings are built
            // only when debug logging is on.
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(DebugLog.Category.LIFECYCLE, "ProfileVM loadProfile: start")
            }

            // 1) Instant paint from local cache (offline-first), unless its offline-cache switch is off
            val cached = if (!offlineCacheFlags.profile) null else profileRepository.getCached()
                ?: authRepository.getStoredUser()
            if (DebugLogSettings.isEnabledFast()) {
                DebugLog.record(
                    DebugLog.Category.LIFECYCLE,
                    "ProfileVM loadProfile: cacheHit=${cached != null} id=${cached?.id?.take(8) ?: "-"}"
                )
            }

            // The elvis binds inside the else branch: with the switch on, the repository cache is
            // tried and then the stored user; with it off, neither is read and cached is null.
            // Error is cleared in both cases so an earlier message doesn't linger while loading.
            uiStateHolder = if (cached != null) {
                uiState.copy(
                    profile = cached,
                    isLoading = true,
                    error = null
                )
            } else {
                // Signed out there is none: the profile of an account signed out since goes too.
                uiState.copy(profile = null, isLoading = true, error = null)
            }

            // 2) Background refresh from network; on network error keep cache silently
            getProfileUseCase().fold(
                onSuccess = { user ->
                    if (DebugLogSettings.isEnabledFast()) {
                        DebugLog.record(
                            DebugLog.Category.LIFECYCLE,
                            "ProfileVM loadProfile: success id=${user.id.take(8)} role=${user.role} ms=${System.currentTimeMillis() - t0}"
                        )
                    }
                    uiStateHolder = uiState.copy(
                        profile = user,
                        isLoading = false
                    )
                },
                onFailure = { e ->
                    if (DebugLogSettings.isEnabledFast()) {
                        DebugLog.record(
                            DebugLog.Category.NETWORK,
                            "ProfileVM loadProfile: failure type=${e::class.simpleName} ms=${System.currentTimeMillis() - t0} hadCache=${uiState.profile != null}"
                        )
                    }
                    // Show an error only when there is no cached profile to display
                    uiStateHolder = if (uiState.profile != null) {
                        // uiState.profile is whatever phase one put in place, so a failure after a
                        // cache hit leaves the cached profile on screen with no error.
                        uiState.copy(isLoading = false)
                    } else {
                        // Reached only with nothing to show; e.g. a message containing 429 becomes
                        // the rate-limit hint.
                        uiState.copy(isLoading = false, error = friendlyProfileError(e))
                    }
                }
            )
        }
    }

    /**
     * Null arguments are passed to the use case as given. updateSuccess is reset at the start so
     * each success shows up as a fresh true.
     */
    fun updateProfile(
        name: String? = null,
        statusText: String? = null,
        avatarUrl: String? = null
    ) {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isUpdating = true, error = null, updateSuccess = false)

            updateProfileUseCase(
                name,
                statusText,
                avatarUrl
            ).fold(
                onSuccess = { user ->
                    uiStateHolder = uiState.copy(
                        profile = user,
                        isUpdating = false,
                        updateSuccess = true
                    )
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        isUpdating = false,
                        error = e.message
                    )
                }
            )
        }
    }

    /**
     * isUpdating and isAvatarUploading are cleared on every exit path: the decode-null early
     * return, both upload outcomes, both profile-update outcomes and the catch.
     */
    fun uploadAvatar(context: Context, uri: Uri) {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isUpdating = true, error = null, updateSuccess = false, isAvatarUploading = true)

            try {
                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(DebugLog.Category.MEDIA, "ProfileVM uploadAvatar: decoding uri")
                }
                // Stream reading and bitmap work run on the IO dispatcher; the result is at most
                // 512 px on its longer side, encoded at JPEG quality 85.
                val bytes = withContext(Dispatchers.IO) {
                    decodeAndCompressToJpeg(
                        context,
                        uri,
                        512,
                        85
                    )
                }

                // Null means the uri could not be opened or held no readable image bounds or
                // pixels; no upload is attempted and a read-failure message is shown.
                if (bytes == null) {
                    if (DebugLogSettings.isEnabledFast()) {
                        DebugLog.record(DebugLog.Category.MEDIA, "ProfileVM uploadAvatar: failed to decode image")
                    }
                    uiStateHolder = uiState.copy(
                        isUpdating = false,
                        isAvatarUploading = false,
                        error = "Не удалось прочитать изображение"
                    )
                    return@launch
                }

                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(DebugLog.Category.MEDIA, "ProfileVM uploadAvatar: encoded ${bytes.size} bytes uploading")
                }

                // The name is built from the current epoch milliseconds, so uploads made at
                // different moments get different names.
                val filename = "avatar_${System.currentTimeMillis()}.jpg"
                // A successful upload alone doesn't change the profile; only the following update
                // call with upload.url produces the user that replaces the displayed profile.
                profileRepository.uploadAvatar(bytes, filename).fold(
                    onSuccess = { upload ->
                        if (DebugLogSettings.isEnabledFast()) {
                            DebugLog.record(DebugLog.Category.MEDIA, "ProfileVM uploadAvatar: upload success updating profile")
                        }
                        updateProfileUseCase(
                            avatarUrl = upload.url
                        ).fold(
                            onSuccess = { user ->
                                if (DebugLogSettings.isEnabledFast()) {
                                    DebugLog.record(DebugLog.Category.LIFECYCLE, "ProfileVM uploadAvatar: profile updated")
                                }
                                profileRepository.getCached()
                                uiStateHolder = uiState.copy(
                                    profile = user,
                                    isUpdating = false,
                                    isAvatarUploading = false,
                                    updateSuccess = true
                                )
                            },
                            onFailure = { e ->
                                if (DebugLogSettings.isEnabledFast()) {
                                    DebugLog.record(DebugLog.Category.NETWORK, "ProfileVM uploadAvatar: profile update failed type=${e::class.simpleName}")
                                }
                                uiStateHolder = uiState.copy(
                                    isUpdating = false,
                                    isAvatarUploading = false,
                                    error = e.message ?: "Не удалось сохранить аватар"
                                )
                            }
                        )
                    },
                    onFailure = { e ->
                        if (DebugLogSettings.isEnabledFast()) {
                            DebugLog.record(DebugLog.Category.NETWORK, "ProfileVM uploadAvatar: upload failed type=${e::class.simpleName}")
                        }
                        uiStateHolder = uiState.copy(
                            isUpdating = false,
                            isAvatarUploading = false,
                            error = e.message ?: "Ошибка загрузки аватара"
                        )
                    }
                )
            } catch (e: Exception) {
                // Exceptions thrown while opening or decoding on IO are rethrown by withContext
                // and land here, so the busy flags are still cleared.
                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(DebugLog.Category.MEDIA, "ProfileVM uploadAvatar: exception type=${e::class.simpleName}")
                }
                uiStateHolder = uiState.copy(
                    isUpdating = false,
                    isAvatarUploading = false,
                    error = e.message ?: "Ошибка загрузки аватара"
                )
            }
        }
    }

    /**
     * Clears any current error, not only a sessions one. sessionsLoadFailed separates a failed
     * load from an empty list, since sessions is left unchanged on failure.
     */
    fun loadSessions() {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isLoadingSessions = true, error = null)

            getSessionsUseCase().fold(
                onSuccess = { sessions ->
                    uiStateHolder = uiState.copy(
                        isLoadingSessions = false,
                        sessions = sessions,
                        sessionsLoadFailed = false
                    )
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        isLoadingSessions = false,
                        error = e.message,
                        sessionsLoadFailed = true
                    )
                }
            )
        }
    }

    fun deleteSession(sessionId: String) {
        viewModelScope.launch {
            // deletingSessionId marks the row in progress; on success that row is dropped from the
            // local list without a reload.
            uiStateHolder = uiState.copy(error = null, deletingSessionId = sessionId)

            deleteSessionUseCase(sessionId).fold(
                onSuccess = {
                    uiStateHolder = uiState.copy(
                        deletingSessionId = null,
                        // Remove the session from the local list
                        sessions = uiState.sessions.filter { it.id != sessionId }
                    )
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        deletingSessionId = null,
                        error = e.message
                    )
                }
            )
        }
    }

    fun deleteAllOtherSessions() {
        viewModelScope.launch {
            // The list is snapshotted before any deletion, skipping the session flagged isCurrent.
            // With no sessions loaded yet, the loop does nothing and loadSessions simply fetches
            // the list.
            val otherSessions = uiState.sessions.filter { !it.isCurrent }
            uiStateHolder = uiState.copy(isLoadingSessions = true, error = null)

            var errorOccurred = false
            // Deletions run one after another and a failure only sets the flag, so the rest are
            // still tried: with three others and the second failing, the first and third are
            // deleted and the reload shows the one left.
            otherSessions.forEach { session ->
                deleteSessionUseCase(session.id).onFailure {
                    errorOccurred = true
                }
            }

            // Always reloads from the server, so the list shows the sessions that actually remain
            // rather than a local guess. After failures the reload runs here, as loadSessions would
            // clear the partial-failure message; on full success loadSessions reloads and resets
            // isLoadingSessions, because nothing above does that.
            if (errorOccurred) {
                val reloaded = getSessionsUseCase()
                // If this reload also fails, the previous list is kept and sessionsLoadFailed is
                // set alongside the partial-failure message.
                uiStateHolder = uiState.copy(
                    isLoadingSessions = false,
                    sessions = reloaded.getOrDefault(uiState.sessions),
                    sessionsLoadFailed = reloaded.isFailure,
                    error = "Не удалось завершить некоторые сессии"
                )
            } else {
                loadSessions()
            }
        }
    }

    /**
     * Fetches the profile again without reading the cache; unlike loadProfile it shows the raw
     * failure message, and the current profile stays on failure.
     */
    fun refreshVerificationStatus() {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isLoading = true, error = null)
            getProfileUseCase().fold(
                onSuccess = { user ->
                    uiStateHolder = uiState.copy(profile = user, isLoading = false)
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(isLoading = false, error = e.message)
                }
            )
        }
    }

    /**
     * Runs synchronously with no coroutine, so the error is gone before this returns.
     */
    fun clearError() {
        uiStateHolder = uiState.copy(error = null)
    }

    /**
     * Shares isUpdating and updateSuccess with profile edits, so both report progress and success
     * through the same flags.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isUpdating = true, error = null)
            authRepository.changePassword(currentPassword, newPassword).fold(
                onSuccess = {
                    uiStateHolder = uiState.copy(isUpdating = false, updateSuccess = true)
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        isUpdating = false,
                        error = e.message ?: "Ошибка смены пароля"
                    )
                }
            )
        }
    }

    /**
     * On success only accountDeleted is set; this method does nothing further afterwards.
     */
    fun deleteAccount() {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(error = null, isDeletingAccount = true)
            profileRepository.deleteAccount().fold(
                onSuccess = {
                    uiStateHolder = uiState.copy(
                        isDeletingAccount = false,
                        accountDeleted = true
                    )
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        isDeletingAccount = false,
                        error = e.message ?: "Не удалось удалить аккаунт"
                    )
                }
            )
        }
    }

    /**
     * No data comes back here; success is reported through the shared updateSuccess flag.
     */
    fun requestDataExport() {
        viewModelScope.launch {
            uiStateHolder = uiState.copy(isUpdating = true, error = null)
            profileRepository.requestDataExport().fold(
                onSuccess = {
                    uiStateHolder = uiState.copy(isUpdating = false, error = null, updateSuccess = true)
                },
                onFailure = { e ->
                    uiStateHolder = uiState.copy(
                        isUpdating = false,
                        error = e.message ?: "Не удалось запросить экспорт данных"
                    )
                }
            )
        }
    }
}

/**
 * Message shown when the profile cannot be loaded and nothing is cached. Rate-limit and 401 checks
 * run before the generic "Exception" match; a raw JSON body is never shown.
 */
private fun friendlyProfileError(e: Throwable): String {
    // Checks run in order and the first match wins: "HTTP 401 Unauthorized" gives the plain load
    // message, a text with both 429 and Exception gives the rate-limit hint, and "JSONException"
    // hits the connection branch before the JSON one. A null message becomes empty and reaches the
    // blank case.
    val msg = e.message ?: ""
    return when {
        msg.contains("Too Many Requests", ignoreCase = true) || msg.contains("Throttler", ignoreCase = true) || msg.contains("429") ->
            "Слишком много запросов. Попробуйте через минуту."
        msg.contains("Unauthorized", ignoreCase = true) || msg.contains("401") -> "Не удалось загрузить профиль"
        msg.contains("Exception", ignoreCase = true) -> "Не удалось загрузить профиль. Проверьте подключение."
        // Catches parse failures and bodies starting with a brace, such as {"error":...},
        // replacing them with a generic message.
        msg.contains("JSON", ignoreCase = true) || msg.trim().startsWith("{") -> "Не удалось загрузить профиль"
        // A message matching none of the checks falls through to else and is shown verbatim.
        msg.isBlank() -> "Не удалось загрузить профиль"
        else -> msg
    }
}

/**
 * Decodes [uri] (subsampled, longer side scaled to [maxDim], EXIF orientation applied) and encodes
 * it as JPEG at [quality]. Null when the data cannot be read as an image.
 */
private fun decodeAndCompressToJpeg(context: Context, uri: Uri, maxDim: Int, quality: Int): ByteArray? {
    // The first pass reads only the dimensions (decodeStream returns null then, by design); each
    // later pass reopens the uri.
    val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    (context.contentResolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, boundsOpts) }
    // Zero or negative bounds mean the stream held no decodable image header.
    if (boundsOpts.outWidth <= 0 || boundsOpts.outHeight <= 0) return null

    // inSampleSize doubles while both halves still reach maxDim. E.g. 4000x3000 with maxDim 512:
    // halves 2000 and 1500; at 2 they give 1000 and 750, at 4 they give 500, below 512, so 4 is
    // used and the decode is about 1000x750.
    var sampleSize = 1
    val halfW = boundsOpts.outWidth / 2
    val halfH = boundsOpts.outHeight / 2
    while (halfW / sampleSize >= maxDim && halfH / sampleSize >= maxDim) sampleSize *= 2

    val decodeOpts = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        // Asks the decoder for 32-bit ARGB pixels.
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // Second opening of the uri, since the bounds pass consumed its own stream; a failed open or
    // decode ends the function with null.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
        ?: return null

    // EXIF is read from a third stream; a stream that cannot be opened and a header that cannot be
    // parsed both fall back to ORIENTATION_NORMAL, which leaves the image unrotated.
    val orientation = context.contentResolver.openInputStream(uri)?.use { stream ->
        runCatching {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    } ?: ExifInterface.ORIENTATION_NORMAL

    // Continuing the example, 1000x750 gives factor 0.512 and a 512x384 result; coerceAtLeast(1)
    // keeps a very thin image from reaching zero width or height.
    val maxSide = maxOf(bitmap.width, bitmap.height)
    var scaled = if (maxSide > maxDim) {
        val factor = maxDim.toFloat() / maxSide
        val w = (bitmap.width * factor).toInt().coerceAtLeast(1)
        val h = (bitmap.height * factor).toInt().coerceAtLeast(1)
        // createScaledBitmap can return the same instance when no change is needed, so the source
        // is recycled only when a new bitmap was made.
        Bitmap.createScaledBitmap(bitmap, w, h, true).also { if (it !== bitmap) bitmap.recycle() }
    } else bitmap

    // Orientation is applied after scaling, so the matrix works on the small bitmap; a 90 or 270
    // degree rotation swaps the sides, e.g. 512x384 becomes 384x512.
    val matrix = Matrix()
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
    }
    // The range spans the seven non-normal EXIF orientations matched above; normal or undefined
    // values skip creating another bitmap.
    if (orientation in ExifInterface.ORIENTATION_FLIP_HORIZONTAL..ExifInterface.ORIENTATION_ROTATE_270) {
        val rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
        if (rotated !== scaled) scaled.recycle()
        scaled = rotated
    }

    val output = ByteArrayOutputStream()
    // compress writes into the in-memory stream; the final bitmap is recycled right after, since
    // only the byte array is returned.
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
    scaled.recycle()
    return output.toByteArray()
}
