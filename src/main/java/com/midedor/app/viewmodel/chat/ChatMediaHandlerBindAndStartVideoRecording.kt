/*
 * Suspending variant that binds the given recorder's camera to the owner and then calls
 * startVideoRecording, which uses the handler's own videoRecorder; a bind failure is reported
 * through onError and recording is not started.
 */
package com.midedor.app.viewmodel.chat

import androidx.lifecycle.LifecycleOwner

import com.midedor.app.media.VideoCircleRecorder

suspend fun ChatMediaHandler.bindAndStartVideoRecording(
    recorder: VideoCircleRecorder,
    owner: LifecycleOwner,
) {
    try {
        recorder.bindCamera(owner)
    } catch (e: Exception) {
        onError?.invoke("Camera init failed: ${e.message}")
        return
    }
    startVideoRecording()
}
