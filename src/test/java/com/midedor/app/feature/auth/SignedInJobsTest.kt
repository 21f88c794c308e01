/*
 * Covers what a signed-in user does with the account: repeated sign-ins through the API,
 * registration by phone, starting with a stored session, revoked and other-device sessions,
 * logout, password change, account deletion, the special-category consent, and the PIN and
 * biometric app lock. Most tests call start, which signs in before MainActivity launches, and then
 * work through the profile screen. A few tests call AuthRepository or ProfileApi from Koin
 * directly under runBlocking. The cleanup restores USER's password and consent and revokes every
 * session, so each test starts from the same server state.
 */
package com.midedor.app.feature.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.security.AppLockManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.shared.data.api.ProfileApi
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.testing.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Session
import stubs.newId
import stubs.now

/** Auth and account jobs of a signed-in user, the app started after the sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignedInJobsTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
        server.store.tx {
            // Restores what the password and consent tests change. A non-null consentAt keeps the
            // consent prompt away, as the consent tests show by setting it to null.
            user.password = USER_PASSWORD
            user.consentAt = user.createdAt
            sessions.values.forEach { revoke(it) }
        }
    }

    /**
     * A getter, so each use looks the user up again in its own tx.
     */
    private val user get() = server.store.tx { users.values.first { it.email == USER } }

    /**
     * Signing in comes before the launch, so the app starts with a stored session instead of the
     * welcome screen.
     */
    private fun start(identifier: String = USER, password: String = USER_PASSWORD) {
        signIn(identifier, password)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The text also serves as waitUntil's description, shown in the failure message on timeout.
     */
    private fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(text, timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openProfile() {
        waitFor("Общий чат")
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Сменить пароль")
    }

    /**
     * USER's sessions not yet revoked, read in one tx.
     */
    private fun liveSessions() = server.store.tx { sessions.values.filter { it.userId == user.id && !it.revoked } }

    @Test
    fun secondSignInOnTheSameAppSendsTheNewUsersToken() = runBlocking {
        signIn(USER, USER_PASSWORD)
        // Reading the profile after each sign-in shows which account's token the API client sends.
        assertEquals(USER, koin.get<ProfileApi>().getProfile().email)
        // The logout must succeed; getOrThrow rethrows its failure.
        koin.get<AuthRepository>().logout().getOrThrow()
        signIn(ADMIN, ADMIN_PASSWORD)
        assertEquals(ADMIN, koin.get<ProfileApi>().getProfile().email)
    }

    @Test
    fun identifierWithoutAtRegistersByPhone() = runBlocking {
        // The second argument has no '@', so the account is created with it as the phone number
        // and no email.
        koin.get<AuthRepository>().register("Пётр", "+79990000002").getOrThrow()
        val petr = server.store.tx { users.values.first { it.name == "Пётр" } }
        assertEquals("+79990000002" to null, petr.phone to petr.email)
    }

    @Test
    fun storedSessionOpensTheChatListOnStart() {
        start()
        waitFor("Общий чат")
        compose.onNodeWithText("Продолжить как гость").assertDoesNotExist()
    }

    @Test
    fun revokedSessionSignsTheUserOut() {
        start()
        waitFor("Общий чат")
        // The sessions are revoked on the server only; the app learns of it on its next request,
        // which the tab click sets off.
        server.store.tx { liveSessions().forEach { revoke(it) } }
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Продолжить как гость")
        // Being signed out also clears the stored access token.
        assertNull(koin.get<TokenStorage>().getAccessToken())
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndReturnsToWelcome() {
        start()
        openProfile()
        compose.onNodeWithText("Выйти").performScrollTo().performClick()
        compose.onAllNodesWithText("Выйти").onLast().performClick()
        waitFor("Продолжить как гость")
        compose.waitUntil("session revoked", 10_000) { liveSessions().isEmpty() }
        // The logout clears the tokens on the main thread once the server has answered, so the wait lets it run.
        compose.waitUntil("tokens wiped", 10_000) {
            // Runs the main looper's queued work on each poll, since the token clear is posted
            // there.
            shadowOf(Looper.getMainLooper()).idle()
            koin.get<TokenStorage>().getAccessToken() == null
        }
    }

    @Test
    fun otherDeviceSessionIsListedAndRevoked() {
        val other = server.store.tx {
            // A second session with an address and no device, given tokens, so the profile lists
            // it beside the app's own session.
            Session(newId(), user.id, null, "10.1.2.3", now()).also { sessions[it.id] = it; issueTokens(it) }
        }
        start()
        openProfile()
        waitFor("10.1.2.3")
        // The click action is invoked directly, without a touch, so the button need not be in
        // view.
        compose.onNodeWithText("Завершить сессию").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { server.store.tx { other.revoked } }
        // Only the app's own session is left.
        assertEquals(1, liveSessions().size)
    }

    @Test
    fun passwordChangeIsSavedOnTheServer() {
        start()
        openProfile()
        compose.onNodeWithText("Сменить пароль").performScrollTo().performClick()
        // On this form the fields are, in order, the current password, the new one and its repeat.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(USER_PASSWORD)
        fields[1].performTextInput("user-pass-2")
        fields[2].performTextInput("user-pass-2")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { server.store.tx { user.password } == "user-pass-2" }
    }

    @Test
    fun deletedAccountIsSignedOut() {
        start("nofeed@example.org", "nofeed-pass-1")
        openProfile()
        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        // The toggle inside the dialog confirms the deletion; onNode requires it to be the only
        // toggleable node within a dialog.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Удалить").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Продолжить как гость")
        assertNotNull(server.store.tx { users.values.first { it.email == "nofeed@example.org" }.deletedAt })
    }

    @Test
    fun specialCategoryConsentIsAskedAndGranted() {
        // With no consent on record, the app asks for it right after start.
        server.store.tx { user.consentAt = null }
        start()
        waitFor("Принять")
        compose.onNodeWithText("Принять").performClick()
        // The prompt goes away once the server has recorded the consent.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Принять").fetchSemanticsNodes().isEmpty() }
        assertNotNull(server.store.tx { user.consentAt })
    }

    @Test
    fun declinedSpecialCategoryConsentSignsOut() {
        server.store.tx { user.consentAt = null }
        start()
        waitFor("Отказаться")
        compose.onNodeWithText("Отказаться").performClick()
        // After a refusal the app offers «Выйти», which must end the session on the server.
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Продолжить как гость")
        compose.waitUntil(10_000) { liveSessions().isEmpty() }
    }

    @Test
    fun pinSetUpInProfileLocksTheAppOnReturn() {
        start()
        openProfile()
        // The first toggle on the profile turns the PIN on.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor("Придумайте PIN-код")
        "1234".forEach { compose.onNodeWithText("$it").performClick() }
        // The repeat entered next differs, which brings up the mismatch message; two entries of
        // 1234 then set the PIN and confirm it.
        waitFor("Повторите PIN-код")
        "1243".forEach { compose.onNodeWithText("$it").performClick() }
        waitFor("PIN-коды не совпадают")
        "1234".forEach { compose.onNodeWithText("$it").performClick() }
        "1234".forEach { compose.onNodeWithText("$it").performClick() }
        // The profile shows again once the PIN is saved.
        waitFor("Сменить пароль")

        // Dropping to CREATED and back to RESUMED acts out leaving the app and returning, which
        // must bring up the lock.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor("Введите PIN-код")
        "1111".forEach { compose.onAllNodesWithText("$it").onLast().performClick() }
        // A wrong PIN keeps the lock and shows an error. The digits are taken from the last match
        // because the same digits may show elsewhere on the screen.
        waitFor("Неверный PIN-код")
        "1234".forEach { compose.onAllNodesWithText("$it").onLast().performClick() }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Введите PIN-код").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun biometricUnlockOpensTheLockedApp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Robolectric's BiometricManager is set to report that biometric authentication is
        // available.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        // The PIN is stored before start, so the app opens locked.
        koin.get<AppLockManager>().setPin("1234")
        start()
        waitFor("Введите PIN-код")
        "1234".forEach { compose.onAllNodesWithText("$it").onLast().performClick() }
        openProfile()
        // The second toggle on the profile turns biometric unlock on.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        assertTrue(koin.get<AppLockManager>().isBiometricEnabled())

        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        waitFor("Введите PIN-код")
        // Returning to the app must start a biometric prompt alongside the PIN screen.
        compose.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Robolectric reports success to the prompt, which must lift the lock without any PIN
        // entry.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Введите PIN-код").fetchSemanticsNodes().isEmpty() }
    }
}
