/*
 * Checks that the sort menu keeps the pinned post first and reorders the others. The tall screen
 * qualifier is there so that all three post cards can be composed at once and order() sees each
 * one. order() reads every card's test tag and strips the shared prefix, leaving one suffix per
 * post in screen order. The default listing is 1, 3, 2, and after "Сначала старые" it is 1, 2, 3,
 * with "1" leading both times.
 */
package com.midedor.app.ui.feed

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The feed's sort menu over the seed's three posts (a server of its own, so no other test adds posts). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class FeedSortTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Matches any node whose test tag starts with the card prefix, whichever post it holds.
     */
    private val card = SemanticsMatcher("a post card") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("feed_post_card_") == true
    }

    /**
     * The nodes come back in tree order, which for the list is top to bottom, so the suffixes give
     * the on-screen order.
     */
    private fun order() = compose.onAllNodes(card).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.TestTag].removePrefix("feed_post_card_f0000000-0000-4000-8000-00000000000") }

    @Test
    fun sortMenuKeepsPinnedFirstAndOrdersTheRest() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Лента")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Лента").performClick()
        // The check waits until all three cards are present, so a partly loaded list cannot pass
        // or fail the comparison.
        compose.waitUntil(10_000) { order().size == 3 }
        assertEquals(listOf("1", "3", "2"), order())
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Сначала старые").performClick()
        // waitForIdle lets the new sort apply before the order is read.
        compose.waitForIdle()
        assertEquals(listOf("1", "2", "3"), order())
    }
}
