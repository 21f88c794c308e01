/*
 * Records microphone audio into files under the app's "voice" directory. It tries Ogg Opus first,
 * then AAC in MPEG-4, then AMR narrowband, until one recorder prepares and starts. On success,
 * each try method stores the recorder, the output file and the recording flag, which
 * stopRecording, cancelRecording, getAmplitude and release then read. Stopping returns the file
 * and keeps it, while cancelling or a failed stop deletes it. The recorder's maximum-duration
 * event is passed on to onMaxDurationReached.
 */
package com.midedor.app.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build

import androidx.core.content.ContextCompat

import java.io.File
import java.io.IOException

class AudioRecorder(private val context: Context) {

    companion object {
        /** 60 minutes in milliseconds */
        const val MAX_RECORDING_MS = 60 * 60 * 1000
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Becomes true only after start() succeeds. It blocks a second startRecording, and while it is
     * false, stop, cancel and getAmplitude do nothing.
     */
    private var isRecording = false

    /**
     * Called when the recording reaches [MAX_RECORDING_MS].
     */
    var onMaxDurationReached: (() -> Unit)? = null

    /**
     * Evaluated on each access, so mkdirs runs every time a file path is built and simply returns
     * false if the directory exists.
     */
    private val recordingsDir: File
        get() = File(context.filesDir, "voice").apply { mkdirs() }

    val hasMicrophone: Boolean
        get() = context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE)

    /**
     * Create the recorder and wire up the max-duration listener.
     */
    private fun createRecorder(): MediaRecorder {
        // From Android S the constructor taking a Context is used; older versions use the
        // no-argument one.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()

        // Only the max-duration info code is forwarded. The recorder stops on its own at that
        // point, but isRecording stays true until stopRecording or cancelRecording is called.
        mr.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                onMaxDurationReached?.invoke()
            }
        }
        return mr
    }

    @Throws(IOException::class)
    fun startRecording(): File? {
        // The checks run in order: permission, microphone, then busy state, and any failure throws
        // before a file or recorder is created.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO permission not granted")
        }
        if (!hasMicrophone) {
            throw IllegalStateException("No microphone available")
        }
        if (isRecording) {
            throw IllegalStateException("Already recording")
        }

        // Try OGG Opus
        val oggFile = tryOpus()
        // Null here means the device is below Android Q or setup failed, and in that case the
        // partial file was already deleted.
        if (oggFile != null) return oggFile

        // Fallback: AAC in M4A
        val m4aFile = tryAac()
        if (m4aFile != null) return m4aFile

        // Fallback: AMR_NB
        return tryAmr()
    }

    private fun tryOpus(): File? {
        // The OGG output format and OPUS encoder are only used from Android Q onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        val file = File(recordingsDir, "voice_${System.currentTimeMillis()}.ogg")
        val mr = createRecorder()
        return try {
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.OGG)
                setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                setAudioSamplingRate(48000)
                setAudioChannels(1)
                setAudioEncodingBitRate(64000)
                setMaxDuration(MAX_RECORDING_MS)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // Fields are assigned only after start() returns, so a failed attempt leaves the
            // previous state untouched.
            recorder = mr
            outputFile = file
            isRecording = true
            file
        } catch (_: Exception) {
            // Frees the recorder and removes any partly written file before the next format is
            // tried.
            mr.release()
            file.delete()
            null
        }
    }

    private fun tryAac(): File? {
        // Unlike the Opus attempt, this one has no version check.
        val file = File(recordingsDir, "voice_${System.currentTimeMillis()}.m4a")
        val mr = createRecorder()
        return try {
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44100)
                setAudioChannels(1)
                setAudioEncodingBitRate(128000)
                setMaxDuration(MAX_RECORDING_MS)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            recorder = mr
            outputFile = file
            isRecording = true
            file
        } catch (_: Exception) {
            mr.release()
            file.delete()
            null
        }
    }

    /**
     * This last attempt cleans up and rethrows, so a prepare() or start() failure reaches the
     * caller of startRecording.
     */
    private fun tryAmr(): File {
        val file = File(recordingsDir, "voice_${System.currentTimeMillis()}.3gp")
        val mr = createRecorder()
        try {
            mr.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                // No sampling rate, channel count or bitrate is set, so the recorder's defaults
                // apply.
                setMaxDuration(MAX_RECORDING_MS)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            mr.release()
            file.delete()
            throw e
        }
        recorder = mr
        outputFile = file
        isRecording = true
        return file
    }

    fun stopRecording(): File? {
        if (!isRecording) return null
        return try {
            // If stop() or release() throws, the catch releases the recorder, deletes the file and
            // returns null.
            recorder?.stop()
            recorder?.release()
            isRecording = false
            recorder = null
            // outputFile is not cleared here, so it still names the returned file.
            outputFile
        } catch (_: Exception) {
            recorder?.release()
            isRecording = false
            recorder = null
            outputFile?.delete()
            null
        }
    }

    fun cancelRecording() {
        if (!isRecording) return
        try {
            // A stop failure is ignored because the recorder is released and the file deleted
            // anyway.
            recorder?.stop()
        } catch (_: Exception) {}
        recorder?.release()
        recorder = null
        isRecording = false
        outputFile?.delete()
        outputFile = null
    }

    fun getAmplitude(): Int {
        return if (isRecording) {
            try {
                // maxAmplitude reports the peak since the previous call, so each poll covers the
                // interval since the last one; 0 is returned when idle or on error.
                recorder?.maxAmplitude ?: 0
            } catch (_: Exception) {
                0
            }
        } else {
            0
        }
    }

    val isCurrentlyRecording: Boolean get() = isRecording

    /**
     * Delegates to cancelRecording, so releasing during a session discards its file; after a stop
     * it does nothing.
     */
    fun release() {
        cancelRecording()
    }
}
