package com.midedor.app.viewmodel.chat

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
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
 * Sending recorded and picked media from the chat room (chunked upload, failed uploads): the room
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

    /** Records a voice message through the view model; the recording ([audio]) is put where AudioRecorder writes. */
    private fun recordVoice(vm: ChatRoomViewModel, audio: ByteArray): Int {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val from = System.currentTimeMillis()
        vm.startVoiceRecording()
        val to = System.currentTimeMillis()
        assertTrue(vm.uiState.error, vm.uiState.isRecording)
        // Robolectric's MediaRecorder writes nothing; AudioRecorder names its file by the start time.
        for (ms in from..to) File(app.filesDir, "voice/voice_$ms.ogg").writeBytes(audio)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_050)) // the recording lasts a second
        val samples = vm.amplitudes.value.size
        vm.stopAndSendVoiceRecording()
        return samples
    }

    @Test
    fun recordedVoiceReachesTheServerWithItsWaveform() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        val samples = recordVoice(vm, "OggS".toByteArray() + ByteArray(4096) { 3 })
        assertTrue(samples >= 10)
        assertTrue(vm.uiState.error, waitFor(20_000) { serverMessages("voice").isNotEmpty() })
        assertEquals(samples, serverMessages("voice").single().meta!!["waveform"]!!.jsonArray.size)
    }

    /** A file shared through the app's FileProvider, as the picker hands it over (content URI). */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // FileProvider keeps its roots in a static cache; each Robolectric test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val file = File(app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.midedor.app.fileprovider", file)
    }

    @Test
    fun documentOfTwoMebibytesGoesUpInPartsAndArrivesWhole() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        val bytes = ByteArray(5 * 512 * 1024) { (it % 251).toByte() }
        vm.sendFileFromUri(app, shared("book.pdf", bytes))
        assertTrue(vm.uiState.error, waitFor(30_000) { serverMessages("file").isNotEmpty() })
        val stored = serverMessages("file").single().mediaUrl!!.substringAfter("/media/file/").split('/')
        assertTrue(File(server.mediaDir, "${stored[0]}/${stored[1]}").readBytes().contentEquals(bytes))
        // Only the chunked routes keep parts on the stand-in; the server's capability is kept for the next start.
        assertTrue(File(server.mediaDir, "parts").isDirectory)
        assertTrue(app.getSharedPreferences("media_caps", Context.MODE_PRIVATE).getBoolean("chunked_upload", false))
    }

    @Test
    fun recordedVideoCircleIsPostedAsCircle() {
        // CameraX has no camera here: the recorded circle is handed to the room as the recorder's file.
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        vm.attachVideo(shared("circle.mp4", ByteArray(8192) { 5 }), "circle", durationMs = 3_000)
        vm.sendMessage("", app)
        assertTrue(vm.uiState.error, waitFor(20_000) { serverMessages("video").isNotEmpty() })
        assertEquals("circle", serverMessages("video").single().videoFormat)
    }

    @Test
    fun voiceMessageWhoseUploadIsRefusedForGoodShowsFailed() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        val sentBefore = serverMessages("voice").size
        recordVoice(vm, ByteArray(0)) // an empty recording: the media_upload job refuses it for good
        assertTrue(waitFor(20_000) { vm.uiState.messages.any { it.type == MessageType.VOICE && it.status == MessageStatus.FAILED } })
        assertEquals("Не удалось отправить сообщение", vm.uiState.error)
        assertEquals(sentBefore, serverMessages("voice").size)
    }
}
