package com.midedor.app.ui.chat.components

import android.net.Uri
import android.os.Build

class ChatMediaPickerState(
    val showMediaPicker: Boolean,
    val setShowMediaPicker: (Boolean) -> Unit,
    val pendingVideoUri: Uri?,
    val clearPendingVideoUri: () -> Unit,
    val capturedCameraUri: Uri?,
    val clearCapturedCameraUri: () -> Unit,
    val ensurePermissionsThen: (List<String>, () -> Unit) -> Unit,
    val launchImagePicker: () -> Unit,
    val launchVideoPicker: () -> Unit,
    val launchFilePicker: () -> Unit,
    val launchCameraCapture: () -> Unit,
) {
    /**
     * The panel opens only through the permission callback, so it stays hidden until
     * ensurePermissionsThen runs that lambda.
     */
    fun openAttachmentPanel() {
        // Media read permissions differ by API level: partial access on 34+, granular on 33, legacy storage below.
        val mediaPerms = if (Build.VERSION.SDK_INT >= 34) {
            // Requesting the user-selected permission together with the full ones lets Android 14
            // grant access to just a chosen subset of media.
            listOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            )
        } else if (Build.VERSION.SDK_INT >= 33) {
            listOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        ensurePermissionsThen(mediaPerms) { setShowMediaPicker(true) }
    }
}
