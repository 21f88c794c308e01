/*
 * Replaces the profile avatar from an image Uri in three steps: compress the image off the main
 * thread, upload the bytes, then update the profile with the URL the upload returns. Each outcome
 * is written into uiState. isLoading and isUploadingAvatar are raised at the start, and every exit
 * path lowers both. These paths are a null image, upload failure, profile-update success or
 * failure, and any thrown exception. Failures put the error's message into error, or a fixed
 * fallback text when the error has none.
 */
package app.chat

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProfileViewModel.uploadAvatar(ctx: Context, uri: Uri) {
    // Clears error and isSuccess left over from an earlier attempt before work begins.
    uiState.value = uiState.value.copy(
        isLoading = true,
        error = null,
        isSuccess = false,
        isUploadingAvatar = true
    )

    try {
        if (ScreenHelpers.enabled) DebugLog.log(
            DebugLog.Category.MEDIA,
            "ProfileVM uploadAvatar: decoding uri"
        )
        // Runs on Dispatchers.IO. A null result is treated as an unreadable image and ends the
        // call early with an error.
        val imageBytes = withContext(Dispatchers.IO) {
            ImageCompressTask(ctx, uri)
        }

        if (imageBytes == null) {
            if (ScreenHelpers.enabled) DebugLog.log(
                DebugLog.Category.MEDIA,
                "ProfileVM uploadAvatar: failed to decode image"
            )
            uiState.value = uiState.value.copy(
                isLoading = false,
                error = "Не удалось прочитать изображение",
                isUploadingAvatar = false
            )
            return
        }
        if (ScreenHelpers.enabled) DebugLog.log(
            DebugLog.Category.MEDIA,
            "ProfileVM uploadAvatar: encoded ${imageBytes.size} bytes uploading"
        )

        // The file name carries the current time in milliseconds, so each attempt gets a distinct
        // name.
        val uploadResult = profileRepository.uploadAvatar(
            bytes = imageBytes,
            fileName = "avatar_${System.currentTimeMillis()}.jpg"
        )
        uploadResult.onSuccess { uploadResp ->
            if (ScreenHelpers.enabled) DebugLog.log(
                DebugLog.Category.MEDIA,
                "ProfileVM uploadAvatar: upload success updating profile"
            )
            // The uploaded URL is passed as the third argument, and the first two are null.
            val updateResult = updateProfileUseCase.updateProfile(null, null, uploadResp.url)
            updateResult.onSuccess { updated ->
                if (ScreenHelpers.enabled) DebugLog.log(
                    DebugLog.Category.LIFECYCLE,
                    "ProfileVM uploadAvatar: profile updated"
                )
                profileRepository.getCachedUser()
                // The user shown is the one returned by the profile update.
                uiState.value = uiState.value.copy(
                    isLoading = false,
                    isSuccess = true,
                    user = updated,
                    isUploadingAvatar = false
                )
            }.onFailure { e ->
                if (ScreenHelpers.enabled) DebugLog.log(
                    DebugLog.Category.NETWORK,
                    "ProfileVM uploadAvatar: profile update failed type=${e::class.simpleName}"
                )
                uiState.value = uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "Не удалось сохранить аватар",
                    isUploadingAvatar = false
                )
            }
        }.onFailure { e ->
            if (ScreenHelpers.enabled) DebugLog.log(
                DebugLog.Category.NETWORK,
                "ProfileVM uploadAvatar: upload failed type=${e::class.simpleName}"
            )
            uiState.value = uiState.value.copy(
                isLoading = false,
                error = e.message ?: "Ошибка загрузки аватара",
                isUploadingAvatar = false
            )
        }
    } catch (e: Exception) {
        if (ScreenHelpers.enabled) DebugLog.log(
            DebugLog.Category.MEDIA,
            "ProfileVM uploadAvatar: exception type=${e::class.simpleName}"
        )
        // Covers exceptions thrown outside the Result chains, such as from compression or the
        // calls above, and resets the same flags as the failure branches.
        uiState.value = uiState.value.copy(
            isLoading = false,
            error = e.message ?: "Ошибка загрузки аватара",
            isUploadingAvatar = false
        )
    }
}
