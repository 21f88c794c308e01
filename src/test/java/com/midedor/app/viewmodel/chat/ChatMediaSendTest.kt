package com.midedor.app.viewmodel.chat

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.testing.AppTest
import com.midedor.testing.waitFor
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Sending recorded and picked media from the chat room (R20, R21, chunked upload, failed uploads): the room
 * view model's own entries -> media_upload job -> the stand-in server. Robolectric has no microphone or
 * camera: the recorder's file is put in place by the test.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMediaSendTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val general = "c0000000-0000-4000-8000-000000000001"

    @Before
    fun openApp() {
        signIn()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    private fun serverMessages(type: String) = server.store.tx { messages.values.filter { it.channelId == general && it.type == type } }

    @Test
    fun recordedVoiceReachesTheServerWithItsWaveform() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        val from = System.currentTimeMillis()
        vm.startVoiceRecording()
        val to = System.currentTimeMillis()
        assertTrue(vm.uiState.error, vm.uiState.isRecording)
        // Robolectric's MediaRecorder writes nothing: the recording goes where AudioRecorder names its file.
        for (ms in from..to) File(app.filesDir, "voice/voice_$ms.ogg").writeBytes("OggS".toByteArray() + ByteArray(4096) { 3 })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_050)) // the recording lasts a second
        val samples = vm.amplitudes.value.size
        assertTrue(samples >= 10)
        vm.stopAndSendVoiceRecording()
        assertTrue(vm.uiState.error, waitFor(20_000) { serverMessages("voice").isNotEmpty() })
        assertEquals(samples, serverMessages("voice").single().meta!!["waveform"]!!.jsonArray.size)
    }
}
