/*
 * Draws the rows of the posts-by-tag sheet and the placeholder cards shown while the feed loads.
 * FeedLoadingItem puts PostCardSkeleton inside a rounded card; PostCardSkeleton arranges grey bars
 * in the shape of a post card; and each bar is a SkeletonBox with a light band that sweeps across
 * it. Each SkeletonBox runs its own infinite transition, and no state is shared between the boxes.
 */
package com.midedor.app.ui.feed

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.viewmodel.PostUiSummary
import com.midedor.designsystem.CalmSpeechColors

/**
 * One row of the posts-by-tag sheet. A tap opens the post and then closes the sheet.
 */
@Composable
internal fun PostsByTagItem(
    post: PostUiSummary,
    onSelectPost: (String) -> Unit,
    onDismiss: () -> Unit,
    colors: CalmSpeechColors,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The post id is passed on first, and only then is the sheet closed.
                onSelectPost(post.id)
                onDismiss()
            }
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // A post without a title has no title line and no 4dp gap, so the preview sits at the top
        // of the row.
        post.title?.let { title ->
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
        }
        // The preview is always shown. It is cut to two lines with an ellipsis, while the title
        // gets one line.
        Text(
            text = post.bodyPreview,
            color = colors.textSecondary,
            fontSize = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Placeholder card of the feed list while the first page loads. */
@Composable
internal fun FeedLoadingItem() {
    // The colours come from the theme here, whereas PostsByTagItem takes them as a parameter.
    val colors = CalmSpeechTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
    ) {
        // Clipping comes before the background, so the surface colour fills only the 16dp rounded
        // shape.
        PostCardSkeleton()
    }
}

/** Placeholder card shown while posts load. */
@Composable
internal fun PostCardSkeleton(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 50dp radius on a 40dp square is larger than half a side. The rounded shape scales
            // its corners down to fit, so this box draws as a circle, like an avatar.
            SkeletonBox(Modifier.size(40.dp), cornerRadius = 50.dp)
            Spacer(Modifier.width(10.dp))
            // The weight lets the text column take all the row width left after the avatar and the
            // gap.
            Column(Modifier.weight(1f)) {
                SkeletonBox(Modifier.width(120.dp).height(14.dp))
                Spacer(Modifier.height(5.dp))
                SkeletonBox(Modifier.width(80.dp).height(11.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(18.dp))
        Spacer(Modifier.height(8.dp))
        SkeletonBox(Modifier.fillMaxWidth().height(14.dp))
        Spacer(Modifier.height(5.dp))
        // The last bar is 85% of the width, so the block ends like the short last line of a
        // paragraph.
        SkeletonBox(Modifier.fillMaxWidth(0.85f).height(14.dp))
    }
}

/**
 * The caller's modifier sets the size. Only the corner radius and the shimmer are decided here.
 */
@Composable
private fun SkeletonBox(modifier: Modifier, cornerRadius: Dp = 8.dp) {
    val colors = CalmSpeechTheme.colors
    // The band is the base colour at 15% alpha rising to 30% in the middle, so the highlight is
    // twice as opaque as the rest.
    val baseColor = colors.textSecondary.copy(alpha = 0.15f)
    val highlightColor = colors.textSecondary.copy(alpha = 0.3f)
    val transition = rememberInfiniteTransition(label = "skeleton_box")
    // shimmerX runs from -1 to 2 every 1200 ms, then jumps back.
    val shimmerX by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_box_x",
    )
    // The gradient offsets are in pixels and run diagonally, from (x, 0) to (x + 600, 200). At
    // shimmerX = -1 the whole gradient lies left of the box at x = -1000..-400, and the clamped
    // edge colour leaves the box plain base. At 0.5 the gradient spans 500..1100 with its
    // highlight at 800. At 2 it has moved past, to 2000..2600.
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.linearGradient(
                    colors = listOf(baseColor, highlightColor, baseColor),
                    start = Offset(shimmerX * 1000f, 0f),
                    end = Offset(shimmerX * 1000f + 600f, 200f),
                )
            )
    )
}
