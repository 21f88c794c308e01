/*
 * Picks one of three fixed composable bodies by an integer kind. The companion holds one shared
 * instance per kind, and any kind other than 0 or 1 draws the cancel label.
 */
package app.chat.ui3

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.ui.screens.AppColors

class ActionButtonContent(private val kind: Int) {
    @Composable
    operator fun invoke(scope: Any): Unit {
        when (kind) {
            0 -> EmptyItem()
            1 -> Text(text = "Заблокировать", color = AppColors.Error)
            else -> Text("Отмена")
        }
    }

    companion object {
        val emptyItem = ActionButtonContent(0)
        val blockLabel = ActionButtonContent(1)
        val cancelLabel = ActionButtonContent(2)
    }
}
