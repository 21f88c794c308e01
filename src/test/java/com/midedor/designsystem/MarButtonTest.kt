/*
 * Renders MarButton inside CalmSpeechTheme with a snapshot-state loading flag, so setting the flag
 * recomposes the button. A click counts while the button is idle. In the loading state the content
 * description gains ", загрузка" and a click leaves the counter at 1.
 */
package com.midedor.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.midedor.designsystem.components.MarButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarButtonTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun loadingButtonAnnouncesLoadingAndDropsClicks() {
        var clicks = 0
        var loading by mutableStateOf(false)
        compose.setContent {
            CalmSpeechTheme(darkTheme = false) {
                MarButton(text = "Войти", onClick = { clicks++ }, isLoading = loading)
            }
        }
        compose.onNodeWithContentDescription("Войти").performClick()
        assertEquals(1, clicks)

        loading = true
        // Finding the node by the new description also proves the loading label changed; with the
        // old label this lookup would fail.
        compose.onNodeWithContentDescription("Войти, загрузка").performClick()
        assertEquals(1, clicks)
    }
}
