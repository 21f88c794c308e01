package com.midedor.app.viewmodel.chat

import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.service.MediaUploadForegroundService
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.testing.AppTest
import com.midedor.testing.waitFor
import androidx.core.content.FileProvider
import java.io.File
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
 * Chat media: the room view model's send-from-picker path -> media_upload job run by the job
 * runner that the process start starts -> multipart upload + message on the stand-in server. The system picker
 * and the camera can't run here: the picked image is handed over as a file URI, documents and videos as
 * content URIs of the app's FileProvider.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest : AppTest() {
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
    fun pickedImageWithCaptionIsUploadedAndPostedWhileTheUploadServiceRuns() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        val photo = File(app.cacheDir, "photo.jpg").apply { writeBytes(ByteArray(2048) { 7 }) }
        vm.sendImageFromUri(app, Uri.fromFile(photo), caption = "Вид из окна")
        assertTrue(waitFor(20_000) { serverMessages("image").isNotEmpty() })
        val image = serverMessages("image").single()
        assertEquals("Вид из окна", image.content)
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(MediaUploadForegroundService::class.java.name in started)
        // The room swaps its optimistic bubble for the server's message with the uploaded media.
        assertTrue(waitFor {
            vm.uiState.messages.any { it.id == image.id.toString() && it.mediaUrl?.startsWith("http") == true } &&
                vm.uiState.messages.none { it.id.startsWith("temp_") }
        })
    }

    /** A file shared through the app's FileProvider, as the picker hands it over (content URI). */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // FileProvider keeps its roots in a static cache; each Robolectric test has its own data dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val file = File(app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.midedor.app.fileprovider", file)
    }

    @Test
    fun pickedDocumentIsPostedAsFile() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        vm.sendFileFromUri(app, shared("report.pdf", "%PDF-1.4 отчёт".toByteArray()))
        assertTrue(vm.uiState.error, waitFor(20_000) { serverMessages("file").isNotEmpty() })
        assertEquals("\"report.pdf\"", serverMessages("file").single().meta?.get("fileName").toString())
    }

    @Test
    fun pickedVideoIsPostedAsRectangleVideo() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        vm.sendFileFromUri(app, shared("clip.mp4", ByteArray(4096) { 1 }))
        assertTrue(vm.uiState.error, waitFor(20_000) { serverMessages("video").isNotEmpty() })
        assertEquals("rectangle", serverMessages("video").single().videoFormat)
    }

    @Test
    fun unsupportedFileErrorStaysShownAfterTheNextStoreUpdate() {
        val vm = koin.get<ChatRoomViewModel>().apply { initChannel(general); initMedia(app) }
        assertTrue(waitFor { !vm.uiState.isLoading && vm.uiState.messages.isNotEmpty() })
        val sentBefore = server.store.tx { messages.size }
        vm.sendFileFromUri(app, shared("tool.exe", ByteArray(64) { 2 }))
        assertTrue(waitFor { vm.uiState.error != null })
        assertEquals("Неподдерживаемый тип файла", vm.uiState.error)
        vm.setSearchActive(true) // any store-state change
        assertTrue(waitFor { vm.uiState.isSearchActive })
        assertEquals("Неподдерживаемый тип файла", vm.uiState.error)
        assertEquals(sentBefore, server.store.tx { messages.size })
        // The next send clears it: the room's following update carries no error.
        vm.sendFileFromUri(app, shared("report.pdf", "%PDF-1.4 отчёт".toByteArray()))
        assertTrue(waitFor(20_000) { serverMessages("file").isNotEmpty() })
        assertTrue(waitFor { vm.uiState.error == null })
    }
}
