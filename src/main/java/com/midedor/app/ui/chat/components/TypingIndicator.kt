/*
 * Shows a chat "user is typing" row: three small dots fade in and out one after another, followed
 * by a label built from the user name. One infinite transition drives all three dot animations, so
 * they share a single clock.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.theme.CalmSpeechTheme

@Composable
fun TypingIndicator(userName: String) {
    val colors = CalmSpeechTheme.colors
    // Created once and kept across recompositions; each dot registers its own float animation on
    // it under a distinct label.
    val inf = rememberInfiniteTransition("typing")
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Each dot starts later than the previous one, so they pulse in sequence
        repeat(3) { i ->
            val alpha by inf.animateFloat(0.4f, 1f, infiniteRepeatable(tween(1400, i*200), RepeatMode.Reverse), "dot_$i")
            // Dot i waits i*200 ms (0, 200, 400) and then fades between 0.4 and 1 over 1400 ms,
            // reversing each cycle.
            Box(Modifier.size(6.dp).alpha(alpha).clip(CircleShape).background(colors.textSecondary))
        }
        // spacedBy also applies around this spacer, so the gap between the last dot and the text
        // is 3 + 5 + 3 = 11 dp.
        Spacer(Modifier.width(5.dp))
        // The name is inserted as given, so an empty name leaves the label starting with a space.
        Text("$userName печатает...", color = colors.textSecondary, fontSize = 13.sp)
    }
}
