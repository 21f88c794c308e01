/*
 * Tests the "Общий чат" room as a user drives it from the chat list: opening and layout, text
 * rendering, links, sending through the queued job, history paging, edits, deletes, replies,
 * forwards, reactions, read lists, pins, search, hashtags, typing, mentions, read markers and
 * muting. post stores a message on the server, and openRoom signs in, taps the room, scrolls to
 * the newest message and waits for the room's socket. Long-press actions go through menu.
 * sendRefused makes the server refuse the user's sends by putting IRINA in the channel's left set,
 * and returns the JobRepository so tests can watch the send jobs. Server-side results are polled
 * with waitServer. Tests that pin or mute on the server undo it at their end.
 */
package com.midedor.app.ui.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.app.jobs.JobManager
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.jobs.runner.JobRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import com.midedor.testing.AppTest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Message
import stubs.postMessage

/** The chat room's jobs as the user runs them: chat list -> "Общий чат" -> screen -> ChatRoomViewModel -> stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ChatRoomTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Stays null if a test fails before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() {
        scenario?.close()
    }

    /**
     * With substring set, a text rendered with more around it also matches.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Runs check with stubs.Store as its receiver inside a transaction on each poll, so tests can
     * read channels and messages directly.
     */
    private fun waitServer(check: stubs.Store.() -> Boolean) = compose.waitUntil(15_000) { server.store.tx(check) }

    /** A fresh message from [senderId] in the room, so each test works on its own message. */
    private fun post(text: String, senderId: String = VERA): Message =
        server.store.tx { postMessage(channels[ROOM]!!, users[senderId]!!, buildJsonObject { put("content", text) }) }

    /** Signs in, starts MainActivity on the chat list and taps the room, then waits for [last] to show. */
    private fun openRoom(last: String, who: String = USER, password: String = USER_PASSWORD) {
        signIn(who, password)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitText("Общий чат")
        compose.onAllNodes(hasText("Общий чат"))[0].performClick()
        waitNewest(last)
        // The room's live events (pins, typing) come over the socket the room opened.
        compose.waitUntil(15_000) { socketOpen(who) { it.activeChannel == ROOM } }
    }

    /**
     * Waits for [last] in the room's list, scrolling down to it as a user would: the room's bars (pins, tags) can
     * come after its jump to the newest message and push that one below the list's end.
     */
    private fun waitNewest(last: String) = compose.waitUntil(15_000) {
        // Only a node inside the message list counts. Until it shows, each poll swipes the list
        // once (if the list exists) and returns false, so waitUntil keeps polling.
        compose.onAllNodes(hasText(last) and hasAnyAncestor(hasTestTag(LIST))).fetchSemanticsNodes().isNotEmpty() ||
            false.also { if (compose.onAllNodes(hasTestTag(LIST)).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithTag(LIST).performTouchInput { swipeUp() } }
    }

    /** Long-presses the message (scrolled fully into view: the room's bars can push the newest one under the composer) and taps [item] of its menu. */
    private fun menu(text: String, item: String?) {
        // Takes the last node with this text and scrolls it into view before long-pressing,
        // because a long press on a node hidden under the composer would miss it.
        compose.onAllNodes(hasText(text)).onLast().performScrollTo().performTouchInput { longClick() }
        // A null item only opens the menu, leaving the picker for the caller to use.
        item?.let { compose.onNodeWithText(it).performClick() }
    }

    /**
     * Matches nodes inside the bubble whose tag carries this message's id.
     */
    private fun inBubble(m: Message) = hasAnyAncestor(hasTestTag("message_bubble_${m.id}"))

    /** Taps [word] where the text of [m]'s bubble draws it. */
    private fun tapInText(m: Message, word: String) {
        // Uses the unmerged tree so the bubble's text node is found alone, with its own layout.
        val text = compose.onNode(hasText(m.content!!) and inBubble(m), useUnmergedTree = true).performScrollTo()
        // The GetTextLayoutResult action fills the list with the node's text layout.
        val layout = ArrayList<TextLayoutResult>().also { text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
        // Clicks the center of the word's middle character. For "Встречаем вечер #Закат" and
        // "#Закат", indexOf gives 16 and 6 / 2 adds 3, so character 19 is tapped.
        text.performTouchInput { click(layout.getBoundingBox(m.content!!.indexOf(word) + word.length / 2).center) }
    }

    /** A modal bottom sheet's pane. */
    private val inSheet = SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)

    /**
     * The composer is the field showing the "Сообщение..." placeholder.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction() and hasText("Сообщение...")).performTextInput(text)

    private fun send() = compose.onNode(hasContentDescription("Отправить")).performClick()

    @Test
    fun opensRoomWithHeaderPinnedBarHashtagsAndLatestMessage() {
        post("Доброе утро всем")
        openRoom("Доброе утро всем")
        // The count comes from the message already pinned in the seeded room.
        waitText("📌 Закреплено: 1")
        waitText("#практика")
    }

    @Test
    fun starsWithoutAClosingPairStayInTheText() {
        post("2**3 = 8")
        // openRoom waits for the exact text, so stars removed as unpaired markup would make it
        // time out.
        openRoom("2**3 = 8")
    }

    @Test
    fun aMessageLinkOpensTheRoomAtThatMessage() {
        (1..60).forEach { post("Позже $it") }
        signIn()
        // The explicit class makes Robolectric start MainActivity with the link as its data. The
        // #msg- fragment names the message to open at.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat/$ROOM#msg-1001"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(link)
        waitText("Сегодня 10 минут дыхательных упражнений #дыхание")
    }

    @Test
    fun sendsTextThroughTheQueuedJobAndShowsItDelivered() {
        post("Напишите что-нибудь")
        openRoom("Напишите что-нибудь")
        type("Отправлено из комнаты")
        send()
        waitText("Отправлено из комнаты")
        // A non-empty client nonce shows the message came through the app's send path as IRINA.
        waitServer { messages.values.any { it.content == "Отправлено из комнаты" && it.senderId == IRINA && it.clientNonce.isNotEmpty() } }
        // The delivered check mark replaces the pending marker once the server has accepted the
        // message.
        waitText("✓")
    }

    @Test
    fun loadsOlderHistoryWhenScrolledToTheTop() {
        (1..55).forEach { post("Старое $it") }
        openRoom("Старое 55")
        val list = compose.onNodeWithTag(LIST)
        val seeded = hasText("Сегодня 10 минут дыхательных упражнений #дыхание")
        // Each pull at the top loads an older page from the server: pull until the seeded message shows.
        compose.waitUntil(30_000) {
            compose.onAllNodes(seeded).fetchSemanticsNodes().isNotEmpty() || false.also { list.performTouchInput { swipeDown() } }
        }
    }

    @Test
    fun loadsOlderHistoryWhenScrolledToTheFirstMessage() {
        (1..55).forEach { post("Раньше $it") }
        openRoom("Раньше 55")
        val seeded = hasText("Сегодня 10 минут дыхательных упражнений #дыхание")
        // Each return to the first message loads an older page from the server, as a user scrolling up
        // again would: scroll up until the seeded message shows.
        compose.waitUntil(30_000) {
            // Scrolling to index 10 and back to 0 makes each pass a fresh arrival at the first
            // message.
            compose.onAllNodes(seeded).fetchSemanticsNodes().isNotEmpty() ||
                false.also { compose.onNodeWithTag(LIST).performScrollToIndex(10).performScrollToIndex(0) }
        }
    }

    /** Opens a room on [last], sends [text] while the stand-in refuses it, and waits until its job has failed once. */
    private fun sendRefused(last: String, text: String): JobRepository {
        post(last)
        openRoom(last)
        // With IRINA in the channel's left set, the server refuses IRINA's sends, so the job fails
        // while the message stays pending.
        server.store.tx { channels[ROOM]!!.left.add(IRINA) }
        type(text)
        send()
        waitText("⏳")
        val jobs = koin.get<JobManager>().repo
        // Waits until some message_send job records an error, meaning its first attempt was made
        // and refused.
        compose.waitUntil(15_000) { runBlocking { jobs.observeAllByType("message_send", Dispatchers.IO).first() }.any { it.last_error != null } }
        return jobs
    }

    @Test
    fun rejectedSendStaysPendingAndTheJobRetriesItOnce() {
        sendRefused("Сейчас не получится", "Со второй попытки")
        server.store.tx { channels[ROOM]!!.left.remove(IRINA) }
        // Exactly one copy on the server means the retry delivered the message once.
        waitServer { messages.values.count { it.content == "Со второй попытки" } == 1 }
        waitText("✓")
    }

    @Test
    fun deletingAPendingMessageCancelsItsQueuedSend() {
        val jobs = sendRefused("Передумаете — удалите", "Это не отправлять")
        // Deletes the message while its send is still queued.
        menu("Это не отправлять", "Удалить")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Это не отправлять")).fetchSemanticsNodes().isEmpty() }
        // Sends are accepted again, so any send still queued could now go out.
        server.store.tx { channels[ROOM]!!.left.remove(IRINA) }
        // A later text goes through the same queue; once it is delivered and no send is left queued, the
        // deleted one would have gone out too.
        type("А это отправить")
        send()
        waitServer { messages.values.any { it.content == "А это отправить" } }
        compose.waitUntil(30_000) { jobs.countPendingByType("message_send") == 0L }
        assertTrue(server.store.tx { messages.values.none { it.content == "Это не отправлять" } })
        // Reads up to 200 of the room's messages from the local database, where the deleted text
        // must not remain either.
        val cached = koin.get<MidedorDatabase>().midedorDbQueries.selectMessagesByChannel(ROOM, 200).executeAsList()
        assertTrue(cached.none { it.content == "Это не отправлять" })
        assertTrue(compose.onAllNodes(hasText("Это не отправлять")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun repliesToAMessage() {
        val original = post("Кто идёт на эфир?")
        openRoom("Кто идёт на эфир?")
        menu("Кто идёт на эфир?", "Ответить")
        type("Я иду")
        send()
        // The message must reference the original through replyToId.
        waitServer { messages.values.any { it.content == "Я иду" && it.replyToId == original.id } }
    }

    @Test
    fun editsOwnMessage() {
        // Sent as IRINA, so the menu offers edit and delete for it.
        val mine = post("Черновик текста", IRINA)
        openRoom("Черновик текста")
        menu("Черновик текста", "Редактировать")
        // Editing fills the composer with the old text, which is replaced here.
        compose.onNode(hasSetTextAction() and hasText("Черновик текста")).performTextReplacement("Исправленный текст")
        send()
        waitServer { mine.content == "Исправленный текст" && mine.editedAt != null }
        waitText("Исправленный текст")
    }

    @Test
    fun deletesOwnMessage() {
        val mine = post("Удалю это", IRINA)
        openRoom("Удалю это")
        menu("Удалю это", "Удалить")
        waitServer { mine.deletedAt != null }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Удалю это")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun forwardsAMessageToAnotherChannel() {
        post("Перешлите дальше")
        // Signed in as ADMIN, whose forward picker lists the announcements channel.
        openRoom("Перешлите дальше", ADMIN, ADMIN_PASSWORD)
        menu("Перешлите дальше", "Переслать")
        waitText("Объявления")
        compose.onNodeWithText("Объявления").performClick()
        waitServer { messages.values.any { it.channelId == ANNOUNCEMENTS && it.content == "Перешлите дальше" } }
    }

    @Test
    fun reactsAndUnreacts() {
        val m = post("Поставьте реакцию")
        openRoom("Поставьте реакцию")
        menu("Поставьте реакцию", null)
        compose.onNodeWithTag("reaction_picker_emoji_🔥").performClick()
        // The reactions map holds a set of user ids for each emoji.
        waitServer { m.reactions["🔥"]?.contains(IRINA) == true }
        // The chip of this message, scrolled into view: the new chip row can grow the bubble under the composer.
        val chip = hasTestTag("reaction_chip_🔥") and hasText("1") and inBubble(m)
        // Exactly one chip in this bubble with count 1 must exist before it is tapped.
        compose.waitUntil(15_000) { compose.onAllNodes(chip).fetchSemanticsNodes().size == 1 }
        compose.onNode(chip).performScrollTo().performClick()
        // Tapping the chip withdraws the reaction, and the emoji's entry disappears once it has no
        // reactors.
        waitServer { m.reactions["🔥"] == null }
    }

    @Test
    fun adminOpensTheReadByList() {
        val m = post("Прочитайте меня")
        // IRINA's read marker is set to this message before the admin opens the room, so the
        // bubble shows one reader.
        server.store.tx { channels[ROOM]!!.reads[IRINA] = m.id }
        openRoom("Прочитайте меня", ADMIN, ADMIN_PASSWORD)
        val readBy = hasText("1 прочитали") and inBubble(m)
        compose.waitUntil(15_000) { compose.onAllNodes(readBy).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(readBy).performScrollTo().performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Ирина") and hasAnyAncestor(inSheet)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Прочитали") and hasAnyAncestor(inSheet)).assertExists()
    }

    @Test
    fun adminPinsAndUnpinsAMessage() {
        val m = post("Важное объявление")
        openRoom("Важное объявление", ADMIN, ADMIN_PASSWORD)
        menu("Важное объявление", "Закрепить")
        waitServer { m.pinnedAt != null }
        // Two pins: the seeded one and this message.
        waitText("📌 Закреплено: 2")
        // The bubble's own menu reads the pin from the loaded page: reopen the room to unpin.
        compose.onNode(hasContentDescription("Назад")).performClick()
        waitText("Общий чат")
        compose.onAllNodes(hasText("Общий чат"))[0].performClick()
        waitNewest("Важное объявление")
        menu("Важное объявление", "Открепить")
        waitServer { m.pinnedAt == null }
        waitText("📌 Закреплено: 1")
    }

    @Test
    fun tappingThePinnedBarScrollsToThePinnedMessage() {
        val pinned = post("Правила комнаты в закрепе")
        // Pinned directly on the server before the room opens. The thirty newer messages then push
        // it out of view.
        server.store.tx { pinned.pinnedAt = java.time.Instant.now(); pinned.pinnedById = VERA }
        (1..30).forEach { post("Под закрепом $it") }
        openRoom("Под закрепом 30")
        compose.onNode(hasText("📌 Закреплено", substring = true)).performClick()
        // Taps the last matching entry inside the pinned bar.
        compose.onAllNodes(hasText("Правила комнаты в закрепе") and hasAnyAncestor(hasTestTag("pinned_messages_bar"))).onLast().performClick()
        val inList = hasText("Правила комнаты в закрепе") and hasAnyAncestor(hasTestTag(LIST))
        compose.waitUntil(15_000) { compose.onAllNodes(inList).fetchSemanticsNodes().isNotEmpty() && compose.onNode(inList).isDisplayed() }
        // Unpins it so other tests still see a single pinned message.
        server.store.tx { pinned.pinnedAt = null; pinned.pinnedById = null }
    }

    @Test
    fun searchesInsideTheRoom() {
        post("Ищите слово одуванчик")
        openRoom("Ищите слово одуванчик")
        compose.onNode(hasContentDescription("Поиск")).performClick()
        compose.onNode(hasSetTextAction() and hasText("Поиск сообщений...")).performTextInput("одуванчик")
        // One match out of one.
        waitText("1 из 1")
    }

    @Test
    fun opensTheHashtagSheetFromTheTagBar() {
        post("Вечером снова #дыхание")
        openRoom("Вечером снова #дыхание")
        // Excludes the list so the tap lands on the tag bar's chip and not on a message's text.
        compose.onNode(hasText("#дыхание") and !hasAnyAncestor(hasTestTag(LIST))).performClick()
        // The sheet lists the tag's messages from the server, the seeded one among them.
        val seeded = hasText("Сегодня 10 минут дыхательных упражнений #дыхание") and hasAnyAncestor(hasTestTag("hashtag_sheet"))
        compose.waitUntil(15_000) { compose.onAllNodes(seeded).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aHashtagInsideTheMessageTextOpensItsSheet() {
        val m = post("Встречаем вечер #Закат")
        openRoom("Встречаем вечер #Закат")
        tapInText(m, "#Закат")
        // The sheet shows the tag in lower case.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("#закат") and hasAnyAncestor(hasTestTag("hashtag_sheet"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun sendsTypingAndShowsWhoIsTyping() {
        post("Кто здесь?")
        openRoom("Кто здесь?")
        type("печатаю")
        // Typing alone reports IRINA as typing to the server.
        waitServer { IRINA in channels[ROOM]!!.typing }
        server.store.tx {
            // Pushes to IRINA that VERA is typing in this room.
            send(listOf(IRINA), "typing.update") {
                buildJsonObject { put("channelId", ROOM); put("users", JsonArray(listOf(buildJsonObject { put("id", VERA); put("name", "Вера") }))) }
            }
        }
        waitText("Вера печатает...")
    }

    @Test
    fun suggestsMentionsFromTheRoomsSenders() {
        post("Зовите меня")
        openRoom("Зовите меня")
        // VERA sent the message above, so VERA is among the room's senders to suggest.
        type("Привет, @Ве")
        waitText("@Вера")
        compose.onNodeWithText("@Вера").performClick()
        // Picking the suggestion completes the mention and adds a space after it.
        waitText("Привет, @Вера ")
    }

    @Test
    fun marksTheRoomReadUpToTheLastMessage() {
        val last = post("Последнее сообщение")
        openRoom("Последнее сообщение")
        // Opening the room must move IRINA's read marker to the newest message.
        waitServer { channels[ROOM]!!.reads[IRINA] == last.id }
    }

    @Test
    fun mutesAndUnmutesTheRoom() {
        post("Тишина, пожалуйста")
        openRoom("Тишина, пожалуйста")
        compose.onNode(hasContentDescription("Выключить уведомления")).performClick()
        waitServer { users[IRINA]!!.mutes.containsKey(ROOM) }
        val unmute = hasContentDescription("Включить уведомления")
        compose.waitUntil(15_000) { compose.onAllNodes(unmute).fetchSemanticsNodes().isNotEmpty() }
        // A tap while the first save is in flight is ignored and the icon stays: tap until it flips.
        compose.waitUntil(15_000) {
            // Taps on each poll until the unmute icon is gone.
            compose.onAllNodes(unmute).fetchSemanticsNodes().isEmpty() || false.also { compose.onNode(unmute).performClick() }
        }
        waitServer { !users[IRINA]!!.mutes.containsKey(ROOM) }
    }

    @Test
    fun aRoomMutedEarlierOpensMuted() {
        // A mute that ends far in the future, set before the room opens. It is removed at the end
        // of the test.
        server.store.tx { users[IRINA]!!.mutes[ROOM] = java.time.Instant.parse("2099-12-31T00:00:00Z") }
        post("Уже без звука")
        openRoom("Уже без звука")
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Включить уведомления")).fetchSemanticsNodes().isNotEmpty() }
        server.store.tx { users[IRINA]!!.mutes.remove(ROOM) }
    }

    companion object {
        /**
         * Test tag of the room's message list. The helpers use it to scope matchers and to scroll.
         */
        const val LIST = "chat_message_list"
        const val ROOM = "c0000000-0000-4000-8000-000000000001"
        const val ANNOUNCEMENTS = "c0000000-0000-4000-8000-000000000002"
        const val VERA = "00000000-0000-4000-8000-000000000002"
        const val IRINA = "00000000-0000-4000-8000-000000000003"
    }
}
