/*
 * Draws the header row of a feed post inside a lazy list item: a large avatar, then a column with
 * the author's name above the time since publishing. When the post is a methodology block and its
 * sections are present, nothing is drawn, so those posts show no author header.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Post

@Composable
internal fun LazyItemScope.AuthorHeaderItem(
    post: Post,
    methodologySections: MethodologySections?,
    colors: CalmSpeechColors,
) {
    // The header is skipped only when both conditions hold; a methodology block whose sections are
    // null still gets the normal header.
    if (!post.isMethodologyBlock || methodologySections == null) {
        // This is true only when the author name matches one fixed name, ignoring case, and it is
        // passed to Avatar as its doctor flag.
        val isDoctor = post.authorName.equals("Валентина", ignoreCase = true)

        Row(
            modifier = Modifier.padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                name = post.authorName,
                imageUrl = post.authorAvatarUrl,
                size = AvatarSize.LARGE,
                isDoctor = isDoctor,
            )

            Spacer(Modifier.width(10.dp))

            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = post.authorName,
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // The secondary color and 12sp size keep the time visually below the 15sp semibold
                // name.
                Text(
                    text = formatTimeAgo(post.publishedAt),
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
