/*
 * Drives the profile tab end to end against the test server: each test signs in, launches
 * MainActivity, opens the tab, acts through the UI and then checks the server's store, local
 * preference stores or a toast. `openProfile` fixes the order of these steps. `me` looks the user
 * up again on each read, so assertions see the server's latest state. `waitFor` and
 * `compose.waitUntil` poll for up to 10 s, because replies arrive asynchronously. The launched
 * scenario is kept in a field so `closeActivity` closes it after every test, whether the test
 * passed or failed.
 */
package com.midedor.app.feature.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.ui.theme.ThemePreferenceStore
import com.midedor.app.ui.theme.UIScalePreference
import com.midedor.app.ui.theme.UIScalePreferenceStore
import com.midedor.designsystem.ThemePreference
import com.midedor.testing.AppTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A signed-in user works from the profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A getter, not a stored value: each access searches the store's users by email again, so
     * waits such as `me.name == ...` see updates the app made. `first` throws if no user has the
     * email USER.
     */
    private val me get() = server.store.users.values.first { it.email == USER }

    /**
     * Polls the semantics tree for up to 10 s until at least one node shows exactly this text; it
     * fails the test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Set by `openProfile` and closed in `closeActivity`; it stays null in a test that never
     * launches the activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    /**
     * Signs in before launch so the activity starts with a session. It waits for the "Профиль"
     * tab, taps it, and returns once the user's name from the server is on screen.
     */
    private fun openProfile(): ActivityScenario<MainActivity> {
        signIn()
        // The local `scenario` shadows the field; `also` copies it into the field so
        // `closeActivity` can close it.
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        waitFor("Профиль")
        compose.onNodeWithText("Профиль").performClick()
        waitFor(me.name)
        return scenario
    }

    @Test
    fun profileShowsTheServersProfileWithoutAdminPanelAndRenamesIt() {
        openProfile()
        compose.onNodeWithText("Записаться на консультацию").assertExists()
        compose.onNodeWithText("Админ-панель").assertDoesNotExist()
        compose.onNodeWithTag("debug_fab").assertDoesNotExist()
        compose.onNodeWithContentDescription("Изменить имя").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ирина Петрова")
        compose.onNodeWithText("Сохранить").performClick()
        waitFor("Ирина Петрова")
        // The screen can show the new name before the save finishes, so this second wait checks
        // the server's own record.
        compose.waitUntil(10_000) { me.name == "Ирина Петрова" }
    }

    @Test
    fun avatarPickedFromTheGalleryIsUploadedAndSaved() {
        val scenario = openProfile()
        val picture = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "me.jpg")
        // Writes an 800×600 JPEG at quality 90 into the cache directory, so a file Uri can be
        // returned as the gallery's pick.
        picture.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        compose.onNodeWithContentDescription("Изменить аватар").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).peekNextStartedActivityForResult()
            // Answers that request with RESULT_OK and the file's Uri, as a gallery would, which
            // starts the upload.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The upload's reply comes back on the main looper, which compose.waitUntil leaves queued here.
        repeat(100) { if (me.avatarUrl == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        // The stored avatar URL must point at the test server, which shows that the server
        // accepted the upload.
        assertTrue(me.avatarUrl!!.startsWith(server.baseUrl))
    }

    @Test
    fun notificationToggleIsSavedOnTheServer() {
        openProfile()
        // Scrolls first because the notification settings sit below the visible part of the
        // profile.
        compose.onNodeWithText("Уведомления").performScrollTo().performClick()
        waitFor("Новые публикации")
        // The second switch, under the master switch, is "Новые публикации".
        compose.onAllNodes(isToggleable())[1].performClick()
        // Passes only when the server's `notify` map holds `false` under `notifyNewPosts` after
        // the tap.
        compose.waitUntil(10_000) { me.notify["notifyNewPosts"] == false }
    }

    @Test
    fun themeAndTextScaleChoicesAreStored() {
        openProfile()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        compose.onNodeWithText("Тёмная").performScrollTo().performClick()
        compose.onNodeWithText("XL").performScrollTo().performClick()
        // Lets the clicks' effects settle before the two stores are read directly.
        compose.waitForIdle()
        assertEquals(ThemePreference.DARK, ThemePreferenceStore.get(context))
        assertEquals(UIScalePreference.EXTRA_LARGE, UIScalePreferenceStore.get(context))
    }

    @Test
    fun blockedUserIsListedAndUnblocked() {
        // The other user is blocked by writing straight into the server's store before launch, so
        // the list loads with one entry.
        val vera = server.store.users.values.first { it.email == "vera@example.org" }
        me.blocks[vera.id] = null to java.time.Instant.now()
        openProfile()
        compose.onNodeWithText("Заблокированные").performScrollTo().performClick()
        waitFor("Вера")
        compose.onNodeWithText("Разблокировать").performClick()
        // The server's block map must be empty before the check that the name left the list.
        compose.waitUntil(10_000) { me.blocks.isEmpty() }
        compose.onNodeWithText("Вера").assertDoesNotExist()
    }

    @Test
    fun pinToggleOpensThePinSetup() {
        openProfile()
        // Relies on the PIN switch being the first toggleable node in the tree.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("Придумайте PIN-код")
    }

    @Test
    fun consultationRequestIsPrefilledFromTheProfileAndSent() {
        openProfile()
        compose.onNodeWithText("Записаться на консультацию").performClick()
        waitFor("Запись на консультацию")
        // The contact field is prefilled with the user's email, so waiting for USER waits for the
        // prefill.
        waitFor(USER)
        // Fields: name, contact, preferred date, topic, message.
        compose.onAllNodes(hasSetTextAction())[3].performTextInput("Заикание")
        compose.onNodeWithText("Отправить заявку").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.store.consultations.isNotEmpty() }
        val sent = server.store.consultations.single()
        // Stored fields are JSON values whose `toString` keeps the quotes; `trim('"')` removes
        // them before comparing.
        assertEquals(me.name, sent["name"]?.toString()?.trim('"'))
        assertEquals(USER, sent["contact"]?.toString()?.trim('"'))
        assertEquals("Заикание", sent["topic"]?.toString()?.trim('"'))
        // Success: a toast, and the form closes back to the profile.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Запись на консультацию")).fetchSemanticsNodes().isEmpty() }
        assertEquals("Заявка отправлена! Администратор свяжется с вами", ShadowToast.getTextOfLatestToast())
    }
}
