/*
 * Shows a post's body as rich text in a lazy list item, rendering it through RichTextRenderer and
 * caching the result, then adding a 16dp gap below.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Post

@Composable
internal fun LazyItemScope.PostBodyItem(
    post: Post,
    colors: CalmSpeechColors,
) {
    // Keying on id and body reruns the render only when either changes, not on every
    // recomposition.
    val renderedBody = remember(post.id, post.body) {
        RichTextRenderer.render(post.body)
    }

    Text(
        text = renderedBody,
        color = colors.textPrimary,
        style = MaterialTheme.typography.bodyLarge,
        lineHeight = 24.sp,
    )

    Spacer(Modifier.height(16.dp))
}
