/*
 * Draws a settings card for one offline-cache flag and a pair of top-bar buttons, all bound to one
 * Boolean MutableState. kind picks the variant: 0 gives the feed title, test tag and caption, and
 * any other value gives the profile ones. Switch changes go through OfflineCacheFlagToggle, which
 * stores the new value in flagState and writes it to the offline_cache_flags SharedPreferences
 * under the key that matches kind. The top-bar Info button also sets flagState to true, but does
 * so directly, without that preferences write.
 */
package app.offlinecache.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmColors
import com.midedor.designsystem.CalmSpeechColors

class OfflineCacheCard(
    private val colors: CalmSpeechColors,
    private val flagState: MutableState<Boolean>,
    private val context: Context,
    private val kind: Int,
) {
    /**
     * Fixes kind at 2, so every kind == 0 check fails and the card shows the profile title, tag
     * and caption; a card built this way persists under offline_cache_profile.
     */
    constructor(context: Context, colors: CalmSpeechColors, flagState: MutableState<Boolean>) : this(colors, flagState, context, 2)

    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (kind == 0) "Офлайн-кеш: Лента" else "Офлайн-кеш: Профиль",
                        color = colors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Switch(
                    checked = flagState.value,
                    onCheckedChange = OfflineCacheFlagToggle(context, flagState, kind),
                    modifier = Modifier.testTag(
                        if (kind == 0) "flag.offline_cache_feed" else "flag.offline_cache_profile"
                    ),
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = colors.primary,
                        checkedTrackColor = CalmColors.PrimaryAlpha15,
                        uncheckedThumbColor = CalmColors.Placeholder,
                        uncheckedTrackColor = CalmColors.Border,
                        uncheckedBorderColor = CalmColors.Border,
                    ),
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = if (kind == 0) "Лента рисуется из локального кеша, когда обновление не проходит (офлайн)."
                else "Профиль рисуется из локального кеша, когда обновление не проходит (офлайн).",
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
        }
    }

    @Composable
    fun RowScope.TopAppBarContent() {
        // The safe cast makes Close do nothing when context is not an Activity, for example an
        // application context.
        IconButton(
            onClick = { (context as? Activity)?.finish() },
        ) {
            Icon(Icons.Default.Close, contentDescription = null, tint = colors.textPrimary)
        }
        IconButton(
            onClick = { flagState.value = true },
        ) {
            Icon(Icons.Default.Info, contentDescription = null)
        }
    }
}
