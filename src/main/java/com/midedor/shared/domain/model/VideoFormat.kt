package com.midedor.shared.domain.model

enum class VideoFormat {
    CIRCLE,
    RECTANGLE;

    companion object {
        /**
         * Case-insensitive match; null or any unrecognised value means RECTANGLE.
         */
        fun fromString(value: String?): VideoFormat =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: RECTANGLE
    }
}
