/*
 * Defines UI scale steps, each with a size multiplier and a short label; every step uses bubbles.
 */
package com.midedor.app.ui.theme

enum class UIScalePreference(val factor: Float, val displayName: String) {
    SMALL(0.85f, "S"),
    MEDIUM(1.0f, "M"),
    LARGE(1.15f, "L"),
    EXTRA_LARGE(1.3f, "XL"),
    EXTRA_EXTRA_LARGE(1.5f, "XXL"),
    ;

    val bubbleStyle: BubbleStyle
        get() = BubbleStyle.BUBBLE
}
