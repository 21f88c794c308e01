/*
 * Shows the methodology hero header for the post's author, passing its name and avatar URL, with 8
 * dp of space above and 28 dp below inside a lazy list item.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.shared.domain.model.Post

@Composable
fun LazyItemScope.PostDetailMethodologyItem(post: Post) {
    Spacer(Modifier.height(8.dp))
    MethodologyHeroHeader(
        post.authorName,
        post.authorAvatarUrl
    )
    Spacer(Modifier.height(28.dp))
}
