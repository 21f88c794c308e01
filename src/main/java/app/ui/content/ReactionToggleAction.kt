/*
 * Holds fixed composable content slots: a password-recovery title, a hint to contact an
 * administrator, and a full-size logo. Each lambda is built once with the object and reused by
 * every caller.
 */
package app.ui.content

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import app.chat.ui.LogoBackground
import app.ui.logo.logoBackgroundLayer
import app.ui.theme.AppFontFamily

internal object ReactionToggleAction {
    /**
     * Title text for the password-recovery screen.
     */
    val restoreContent: @Composable () -> Unit = { Text("Восстановление пароля") }
    /**
     * Explanatory text shown instead of a self-service reset flow.
     */
    val recoveryHintContent: @Composable () -> Unit = {
        Text("Для восстановления пароля обратитесь к администратору: admin@mail.example")
    }

    // Full-size logo: a background layer with a large "M" centered on top.
    val mainContent: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Box draws children in order, so the background goes first and the letter sits above
            // it.
            LogoBackground(Modifier.fillMaxSize(), logoBackgroundLayer)
            // Fixed white colour and 48 sp size, independent of the theme.
            Text(text = "M", color = Color.White, fontSize = 48.sp, fontFamily = AppFontFamily)
        }
    }
}
