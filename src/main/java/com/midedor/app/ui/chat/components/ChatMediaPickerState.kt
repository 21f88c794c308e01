/*
 * Gathers the chat screen's attachment flows into one Compose state holder: permission requests,
 * the image, video and file pickers, and camera capture. rememberChatMediaPickerState registers
 * the activity-result launchers and the remembered state they write. It returns a
 * ChatMediaPickerState that holds the current values and lambdas that change them.
 * ChatMediaPickerEffects reads that holder to show AttachmentPanel. A picked video or captured
 * photo is first stored as a Uri in state, then a LaunchedEffect hands it to ChatRoomViewModel and
 * clears it.
 */
package com.midedor.app.ui.chat.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import com.midedor.app.ui.chat.components.composer.AttachmentPanel
import com.midedor.app.viewmodel.ChatRoomViewModel
import java.io.File
import java.util.Locale

/**
 * Holds values read when rememberChatMediaPickerState last ran, so a new instance is built on
 * every recomposition; the lambdas write the remembered state behind these values, which triggers
 * that recomposition.
 */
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
    fun openAttachmentPanel() {
        // Media read permissions differ by API level: partial access on 34+, granular on 33, legacy storage below.
        val mediaPerms = if (Build.VERSION.SDK_INT >= 34) {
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
        // When every permission is already granted, the panel opens at once; otherwise the action
        // waits for the permission result callback.
        ensurePermissionsThen(mediaPerms) { setShowMediaPicker(true) }
    }
}

@Composable
fun rememberChatMediaPickerState(
    chatRoomViewModel: ChatRoomViewModel
): ChatMediaPickerState {
    val context = LocalContext.current

    // Holds one action at a time: a second request made before the first result arrives overwrites
    // it. It is cleared after every result, whether granted or not.
    val pendingPermissionAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // On 34+ the user may allow only selected photos; that access is enough for the panel.
        val partialMedia = Build.VERSION.SDK_INT >= 34 &&
            Manifest.permission.READ_MEDIA_IMAGES in results &&
            hasPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        // Example on 34+: the user allows only selected photos, so READ_MEDIA_IMAGES is false in
        // results but READ_MEDIA_VISUAL_USER_SELECTED is granted, and the action still runs. Empty
        // results never run it, and a camera-only request can't pass through partialMedia because
        // READ_MEDIA_IMAGES is not in its results.
        if ((results.isNotEmpty() && results.values.all { it }) || partialMedia) {
            pendingPermissionAction.value?.invoke()
        }
        pendingPermissionAction.value = null
    }

    val showMediaPicker = remember { mutableStateOf(false) }
    val pendingVideoUri = remember { mutableStateOf<Uri?>(null) }
    val capturedCameraUri = remember { mutableStateOf<Uri?>(null) }
    // Holds the target file's Uri while the camera app is open; capturedCameraUri only receives it
    // after a successful capture.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }

    // Every picked image, up to 10, is sent at once without passing through the composer.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 10)
    ) { uris ->
        uris.forEach { uri -> chatRoomViewModel.sendImageFromUri(context, uri) }
    }
    val videoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5)
    ) { uris ->
        val first = uris.firstOrNull()
        // An empty selection does nothing. Otherwise only the first video is stored for the
        // composer, and the remaining ones, up to four, are sent straight away as files.
        if (first != null) {
            pendingVideoUri.value = first
            uris.drop(1).forEach { uri ->
                chatRoomViewModel.sendFileFromUri(context, uri)
            }
        }
    }
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            var mime = context.contentResolver.getType(uri)
            // Resolver gave no useful type: derive it from the display name's extension
            if (mime.isNullOrBlank() || mime == "application/octet-stream") {
                var name = ""
                context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex("_display_name")
                    if (idx >= 0 && c.moveToFirst()) {
                        name = c.getString(idx) ?: ""
                    }
                }
                // Example: "Clip.MOV" gives "mov"; a name with no dot, or no name found, gives "".
                val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                if (mime.isNullOrBlank()) {
                    // Used only when MimeTypeMap has no mapping; any other extension becomes "",
                    // so mime is never null after this branch.
                    mime = when (ext) {
                        "mp4", "m4v" -> "video/mp4"
                        "mov" -> "video/quicktime"
                        "webm" -> "video/webm"
                        "mkv" -> "video/x-matroska"
                        "3gp" -> "video/3gpp"
                        else -> ""
                    }
                }
            }
            // Not null here, because either the resolver's non-blank type was kept or the branch
            // above assigned a string. Video types go to the composer through pendingVideoUri;
            // everything else is sent as a file.
            if (mime!!.startsWith("video/")) {
                pendingVideoUri.value = uri
            } else {
                chatRoomViewModel.sendFileFromUri(context, uri)
            }
        }
    }
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) capturedCameraUri.value = pendingCameraUri.value
        // Cleared on success and on cancel, so a cancelled capture leaves capturedCameraUri as it
        // was.
        pendingCameraUri.value = null
    }

    // Only the permissions not yet held are requested, so the result callback judges just those.
    fun ensurePermissionsThen(permissions: List<String>, action: () -> Unit) {
        val missing = permissions.filter { !hasPermission(context, it) }
        if (missing.isEmpty()) {
            action()
        } else {
            pendingPermissionAction.value = action
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    return ChatMediaPickerState(
        showMediaPicker = showMediaPicker.value,
        setShowMediaPicker = { showMediaPicker.value = it },
        pendingVideoUri = pendingVideoUri.value,
        clearPendingVideoUri = { pendingVideoUri.value = null },
        capturedCameraUri = capturedCameraUri.value,
        clearCapturedCameraUri = { capturedCameraUri.value = null },
        ensurePermissionsThen = ::ensurePermissionsThen,
        launchImagePicker = {
            imagePickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        },
        launchVideoPicker = {
            videoPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
            )
        },
        launchFilePicker = {
            filePickerLauncher.launch("*/*")
        },
        launchCameraCapture = {
            launchCameraCapture(context, takePictureLauncher, pendingCameraUri)
        }
    )
}

@Composable
fun ChatMediaPickerEffects(
    mediaPicker: ChatMediaPickerState,
    chatRoomViewModel: ChatRoomViewModel,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    onAttachCaption: (caption: String, cursorPosition: Int) -> Unit
) {
    // Each pick callback hides the panel before starting its picker or permission request.
    if (mediaPicker.showMediaPicker) {
        AttachmentPanel(
            onDismiss = { mediaPicker.setShowMediaPicker(false) },
            onPickImage = {
                mediaPicker.setShowMediaPicker(false)
                mediaPicker.launchImagePicker()
            },
            onPickVideo = {
                mediaPicker.setShowMediaPicker(false)
                mediaPicker.launchVideoPicker()
            },
            onPickFile = {
                mediaPicker.setShowMediaPicker(false)
                mediaPicker.launchFilePicker()
            },
            onPickCamera = {
                mediaPicker.setShowMediaPicker(false)
                mediaPicker.ensurePermissionsThen(listOf(Manifest.permission.CAMERA)) {
                    mediaPicker.launchCameraCapture()
                }
            },
            onRecordVideoCircle = {
                mediaPicker.setShowMediaPicker(false)
                chatRoomViewModel.initMedia(context)
                mediaPicker.ensurePermissionsThen(
                    listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                ) {
                    chatRoomViewModel.bindAndStartVideoRecording(lifecycleOwner)
                }
            },
            onSendSelection = { items, captionText ->
                mediaPicker.setShowMediaPicker(false)
                items.firstOrNull()?.let { selected ->
                    if (selected.isVideo) {
                        // Only the first selected item is attached, as a rectangular video or as
                        // an image.
                        chatRoomViewModel.attachVideo(selected.uri, "rectangle")
                    } else {
                        chatRoomViewModel.attachImage(selected.uri)
                    }
                }
                val caption = captionText.trim()
                if (caption.isNotEmpty()) {
                    // The trimmed caption's length is passed as the cursor position, which puts
                    // the cursor at its end.
                    onAttachCaption(caption, caption.length)
                }
            }
        )
    }

    // Keyed on the Uri: clearing it to null restarts the effect, which then does nothing. Because
    // the value passes through null in between, picking the same Uri twice still attaches it
    // twice.
    LaunchedEffect(mediaPicker.pendingVideoUri) {
        val uri = mediaPicker.pendingVideoUri
        if (uri != null) {
            chatRoomViewModel.attachVideo(uri, "rectangle")
            mediaPicker.clearPendingVideoUri()
        }
    }

    // Same pattern as the video effect: a successful capture is attached once, then cleared.
    LaunchedEffect(mediaPicker.capturedCameraUri) {
        val uri = mediaPicker.capturedCameraUri
        if (uri != null) {
            chatRoomViewModel.attachImage(uri)
            mediaPicker.clearCapturedCameraUri()
        }
    }
}

private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Writes into a "camera" folder under the cache directory, created if missing. The millisecond
 * timestamp in the name gives each capture its own file.
 */
private fun launchCameraCapture(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingUriState: MutableState<Uri?>
) {
    val photoFile = File(
        File(context.cacheDir, "camera").apply { mkdirs() },
        "capture_${System.currentTimeMillis()}.jpg"
    )
    // FileProvider.getUriForFile needs a provider registered under this authority whose paths
    // cover the cache folder.
    val authority = "${context.packageName}.fileprovider"
    val uri = FileProvider.getUriForFile(context, authority, photoFile)
    // Stored before launching, so the TakePicture callback knows which Uri to publish when it
    // reports success.
    pendingUriState.value = uri
    launcher.launch(uri)
}
