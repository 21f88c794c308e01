/*
 * Decides whether the update prompt is visible, using a last-shown time kept in private shared
 * preferences.
 */
package app.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import update.RecommendedUpdate
import update.UpdateState

/**
 * Shows the update prompt for a recommended update at most once per day.
 */
private class UpdatePromptCheck(
    private val context: Context,
    private val promptState: MutableState<UpdateState>,
    private val promptVisible: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Any other state hides the prompt without reading preferences.
        if (promptState.value !is RecommendedUpdate) {
            promptVisible.value = false
            return
        }
        val prefs = context.getSharedPreferences(UPDATE_PROMPT_PREFS, Context.MODE_PRIVATE)
        // A missing value reads as 0, so the gap equals the current epoch time and the prompt
        // shows.
        val lastPromptAt = prefs.getLong("lastUpdatePromptAt", 0L)
        // 24 hours is 86,400,000 ms: a prompt last shown 23 hours ago stays hidden, and one shown
        // 25 hours ago shows.
        promptVisible.value = System.currentTimeMillis() - lastPromptAt >= 24L * 60 * 60 * 1000
    }
}

private const val UPDATE_PROMPT_PREFS = "update_prompt_prefs"
