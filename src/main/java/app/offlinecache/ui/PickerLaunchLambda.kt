package app.offlinecache.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

// Launches the avatar, file, image or video picker, chosen by caseIndex.
class PickerLaunchLambda(
    val caseIndex: Int,
    val launcher: ManagedActivityResultLauncher<Any?, *>,
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                // Cases 0 and 2 both pick a single image.
                launcher.launch(request)
                return
            }
            1 -> {
                launcher.launch("*/*")
                return
            }
            2 -> {
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                launcher.launch(request)
                return
            }
            else -> {
                // Every index above 2 picks a video.
                val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                launcher.launch(request)
                return
            }
        }
    }
}
