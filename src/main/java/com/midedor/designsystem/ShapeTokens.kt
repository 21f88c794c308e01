/*
 * Rounded-corner shapes, one per component kind, with lower-case aliases that point at the same
 * shape objects rather than new ones.
 */
package com.midedor.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object ShapeTokens {
    val Button = RoundedCornerShape(14.dp)
    val Card = RoundedCornerShape(16.dp)
    val Input = RoundedCornerShape(12.dp)
    val BackButton = RoundedCornerShape(12.dp)
    val Badge = RoundedCornerShape(6.dp)
    val Tab = RoundedCornerShape(10.dp)
    val ChatBubble = RoundedCornerShape(16.dp)
    /**
     * Only the bottom-end corner is tightened to 4dp; ChatBubbleOther tightens top-start instead.
     */
    val ChatBubbleOwn = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 4.dp)
    val ChatBubbleOther = RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
    val PinnedIcon = RoundedCornerShape(12.dp)
    val ChannelAvatar = RoundedCornerShape(16.dp)

    // Lower-case names, as the screens read them
    @JvmField val button = Button
    @JvmField val card = Card
}
