/*
 * Exercises media through the running app and the test server. It covers voice-note playback and
 * the saved speed, the TTL sweep and logout wipe of the media blob cache, avatar scaling on the
 * native decoder, and an audio post's player. `mediaPlayers` runs before each test: it gives every
 * shadow MediaPlayer a fixed duration and records each one in `players`, so a test can check the
 * data source of the newest player. `close` stops the shared `ChatAudioPlayer` object and closes
 * the activity. Work that resumes on the main looper only advances when `waitOnMainLooper` idles
 * the looper on each poll.
 */
package com.midedor.app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.repository.MediaCacheCleaner
import com.midedor.shared.data.repository.chat.MediaBlobIndexRepository
import com.midedor.shared.domain.model.MediaTtlConfig
import com.midedor.testing.AppTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Post
import stubs.postMessage

/**
 * Media playback and caches: voice playback, the media blob cache cleanup, the avatar on
 * the native image decoder and an audio post's player. Robolectric's MediaPlayer decodes
 * nothing: it is handed the URL and reports the track prepared, so playback state changes as on a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class MediaPlaybackTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Filled by the create listener in creation order, so `players.last()` is the newest player.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val me get() = server.store.users.values.first { it.email == USER }

    @Before
    fun mediaPlayers() {
        // Every player reports 3 000 ms, matching the `durationMs` the voice message carries, and
        // no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @After
    fun close() {
        // `ChatAudioPlayer` is an object that outlives the test, so it is stopped here to keep
        // playback out of the next test.
        ChatAudioPlayer.stop()
        scenario?.close()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForDescription(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A view model's work resumes on the main looper, which no screen runs here: run it while waiting. */
    private fun waitOnMainLooper(check: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** Uploads a voice note through the app's MediaApi; the stand-in answers with the URL it serves it at. */
    private fun uploadVoice(bytes: ByteArray) = runBlocking { koin.get<MediaApi>().uploadVoice(bytes, "voice.m4a").url }

    /** GET without a token, as the voice player fetches. */
    private fun fetch(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        // Asserts the status before reading, so a failed fetch reports the code and not an empty
        // body.
        assertEquals(200, responseCode)
        inputStream.use { it.readBytes() }
    }

    @Test
    fun voiceMessagePlaysFromTheStandInAndItsSpeedPersists() {
        signIn()
        // Bytes 0..255 repeating, because `toByte` wraps: index 300 becomes 44. This makes a
        // mismatch in the round trip visible.
        val bytes = ByteArray(2048) { it.toByte() }
        val url = uploadVoice(bytes)
        // Posts a voice message into ROOM from the signed-in user, pointing at the uploaded URL.
        server.store.tx {
            postMessage(channels[ROOM]!!, users[me.id]!!, buildJsonObject {
                put("type", "voice"); put("mediaUrl", url); putJsonObject("mediaMetadata") { put("durationMs", 3_000) }
            })
        }
        // The player object outlives a test's Application: bind it to this one, as at a process start.
        ChatAudioPlayer::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(ChatAudioPlayer, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Общий чат")
        compose.onAllNodes(hasText("Общий чат"))[0].performClick()
        waitForDescription("Play")
        compose.onNodeWithContentDescription("Play").performClick()
        waitForDescription("Pause")
        // The player receives the server URL itself as its data source.
        assertEquals(DataSource.toDataSource(url), players.last().dataSource)
        // The bytes served at that URL equal the upload.
        assertArrayEquals(bytes, fetch(url))
        compose.onNodeWithContentDescription("Pause").performClick()
        waitForDescription("Play")
        // The speed cycles 1× → 1.5× → 2× → 1×. This tap moves it to 1.5×, which is then read back
        // from the "chat_audio" preferences.
        compose.onNodeWithText("1×").performClick()
        waitFor("1.5×")
        assertEquals(1.5f, context.getSharedPreferences("chat_audio", Context.MODE_PRIVATE).getFloat("playback_rate", 1f))
        // Back to 1× for the player object the next test shares.
        compose.onNodeWithText("1.5×").performClick()
        // Two more taps complete the cycle back to 1×, so the saved rate is 1× again.
        compose.onNodeWithText("2×").performClick()
        waitFor("1×")
    }

    @Test
    fun mediaBlobsPastTheirAgeAreCleanedAndLogoutWipesTheRest() {
        signIn()
        val index = koin.get<MediaBlobIndexRepository>()
        val dir = MediaBlobFileStore.directory(context).apply { mkdirs() }
        // ISO-8601 timestamp 20 days in the past, used as both blobs' ready time.
        val twentyDaysAgo = Instant.now().minus(20, ChronoUnit.DAYS).toString()
        // For "image" and "voice": writes a 10-byte file, indexes it as absent, then marks it
        // ready with that path, size and the old timestamp.
        val files = listOf("image", "voice").associateWith { type ->
            File(dir, "$type-blob").apply { writeBytes(ByteArray(10)) }.also {
                index.upsertAbsent("k-$type", "m-$type", type, "${server.baseUrl}/media/x/$type")
                index.markReady("k-$type", it.path, 10, twentyDaysAgo)
            }
        }
        // With the lifetimes in the note below, 20 days is past an image's 8 but within a voice
        // note's 88.
        koin.get<MediaCacheCleaner>().sweepTtl(MediaTtlConfig(), System.currentTimeMillis())
        // An image lives 10 - 2 days, a voice note 90 - 2.
        assertEquals("absent", index.blobFor("k-image")!!.status)
        assertFalse(files["image"]!!.exists())
        assertEquals("ready", index.blobFor("k-voice")!!.status)
        assertTrue(files["voice"]!!.exists())

        // Logout must remove every index entry and the blob directory.
        koin.get<AuthViewModel>().logout(context)
        waitOnMainLooper { index.blobFor("k-voice") == null && !dir.exists() }
        // The image entry, left "absent" by the sweep, is gone too.
        assertNull(index.blobFor("k-image"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsDecodedScaledAndUploadedOnTheNativeDecoder() {
        signIn()
        val picture = File(context.cacheDir, "me.jpg")
        picture.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Calls the view model directly, with no screen, which is why `waitOnMainLooper` is used
        // below.
        koin.get<ProfileViewModel>().uploadAvatar(context, Uri.fromFile(picture))
        waitOnMainLooper { me.avatarUrl != null }
        // The directory name is the URL segment after "/media/file/" up to the next slash, and it
        // must hold exactly one file.
        val stored = File(server.mediaDir, me.avatarUrl!!.substringAfter("/media/file/").substringBefore('/'))
            .listFiles()!!.single()
        val jpeg = ImageIO.read(stored)
        // 800×600 scaled so the long side is 512: the factor 0.64 gives 512×384 and keeps the 4:3
        // ratio.
        assertEquals(512 to 384, jpeg.width to jpeg.height)
    }

    @Test
    fun audioPostPlaysFromThePostDetail() {
        signIn()
        val url = uploadVoice(ByteArray(1024) { 7 })
        server.store.tx {
            // Inserts a post whose media list holds the uploaded audio URL.
            posts["p-audio"] = Post("p-audio", "Аудиоупражнение", "<p>Слушайте и повторяйте.</p>", ADMIN_ID, listOf(url),
                false, false, Instant.now(), emptyList())
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Лента")
        compose.onNodeWithText("Лента").performClick()
        waitFor("Аудиоупражнение")
        compose.onAllNodes(hasText("Аудиоупражнение")).onFirst().performClick()
        // `performScrollToNode` throws until the hint exists, so the scroll is retried until it
        // succeeds.
        compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Нажмите, чтобы прослушать")) }.isSuccess }
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor("Воспроизводится…")
        assertEquals(DataSource.toDataSource(url), players.last().dataSource)
        // Confirms the server still serves the file with status 200.
        fetch(url)
        compose.onNodeWithContentDescription("Пауза").performClick()
        waitFor("Нажмите, чтобы прослушать")
    }

    companion object {
        const val ROOM = "c0000000-0000-4000-8000-000000000001"
        const val ADMIN_ID = "00000000-0000-4000-8000-000000000001"
    }
}
