package com.midedor.shared.domain.model

/**
 * Server-side processing state of a message's media (e.g. video transcoding).
 */
enum class MediaStatus {
    PROCESSING,
    READY,
    FAILED;

    companion object {
        /**
         * Case-insensitive match; null or any unrecognised value means READY.
         */
        fun fromString(value: String?): MediaStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: READY
    }
}
