/*
 * Carries the media picker's enabled flag, its pending video and captured camera uris with their
 * clear callbacks, and the permission, picking and composer callbacks as one value.
 */
package app.chat.messages

import android.net.Uri

class MediaPickerParams(
    val mediaPickerEnabled: Boolean,
    val setShowMediaPicker: (Boolean) -> Unit,
    val pendingVideoUri: Uri?,
    val clearPendingVideoUri: () -> Unit,
    val capturedCameraUri: Uri?,
    val clearCapturedCameraUri: () -> Unit,
    val requestPermissions: (List<String>, () -> Unit) -> Unit,
    val onMediaPicked: () -> Unit,
    val onCameraResult: () -> Unit,
    val onDocumentPicked: () -> Unit,
    val onComposerAction: () -> Unit
)
