/*
 * Renders the post's engagement strip between two dividers: a tappable like group and a plain
 * comment count, then a gap before the following content. The row reads isLiked, likesCount and
 * commentsCount from the Post passed in, and a tap only forwards the post id to
 * FeedViewModel.likePost. The icon and count change only when the caller recomposes this with an
 * updated Post.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.viewmodel.FeedViewModel
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Post

@Composable
fun LazyItemScope.PostDetailLikesRow(
    colors: CalmSpeechColors,
    post: Post,
    model: FeedViewModel
) {
    HorizontalDivider(color = colors.border)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The clickable modifier sits on this inner row, so the icon, spacer and count form one
        // tap target, while the comments text beside it does not react to taps.
        Row(
            modifier = Modifier.clickable { model.likePost(post.id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            // isLiked picks both the filled heart and the warm accent tint, and the count below
            // uses the same test, so the icon and number always switch color together.
            Icon(
                imageVector = if (post.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = "Лайк",
                tint = if (post.isLiked) colors.accentWarm else colors.textSecondary,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(5.dp))
            Text(
                text = "${post.likesCount}",
                color = if (post.isLiked) colors.accentWarm else colors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Text(
            "${post.commentsCount} комментариев",
            color = colors.textSecondary,
            fontSize = 14.sp
        )
    }
    HorizontalDivider(color = colors.border)
    Spacer(Modifier.height(16.dp))
}
