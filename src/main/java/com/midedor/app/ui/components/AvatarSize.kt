package com.midedor.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Avatar sizes: diameter and font size (sp) of the initial.
 */
enum class AvatarSize(val dp: Dp, val fontSize: Int) {
    /**
     * COMMENT and SMALL share the same diameter and font size.
     */
    COMMENT(32.dp, 12),
    SMALL(32.dp, 12),
    MEDIUM(36.dp, 14),
    LARGE(40.dp, 16),
    CHANNEL(50.dp, 20),
    PROFILE(80.dp, 28)
}
