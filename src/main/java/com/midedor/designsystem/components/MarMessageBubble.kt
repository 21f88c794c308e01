package com.midedor.designsystem.components

/**
 * Chat message bubble.
 *
 * Polymorphic on [Variant].
 */
object MarMessageBubble {
    /** Bubble body. */
    sealed interface Variant {
        /** Plain text body. */
        data class Text(val body: String) : Variant

        /** Inline image thumbnail. */
        data class Image(
            val thumbnailLabel: String,
            val width: Int = 200,
            val height: Int = 150,
        ) : Variant

        /** Inline video thumbnail with duration. */
        data class Video(
            val thumbnailLabel: String,
            val durationSec: Int,
            val width: Int = 200,
            val height: Int = 150,
        ) : Variant

        /** Voice note with its duration. */
        data class Audio(val durationSec: Int) : Variant

        /** System message text. */
        data class System(val text: String) : Variant
    }

}
