/*
 * Shows the post title in the serif display font, followed by an 8 dp gap, or emits nothing when
 * the post has no title.
 */
package com.midedor.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.designsystem.dmSerifDisplay
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Post

@Composable
fun LazyItemScope.PostDetailTitleItem(
    post: Post,
    methodologySections: MethodologySections?,
    colors: CalmSpeechColors
) {
    // A null title emits nothing at all, spacer included. A titled methodology block is skipped
    // only when its sections are non-null, so a methodology post with null sections still gets
    // this plain title.
    post.title?.let { title ->
        if (!post.isMethodologyBlock || methodologySections == null) {
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = dmSerifDisplay
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
