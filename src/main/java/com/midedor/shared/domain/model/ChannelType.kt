/*
 * Channel kinds that can be parsed leniently from a string by name.
 */
package com.midedor.shared.domain.model

enum class ChannelType {
    PUBLIC,
    PREMIUM,
    DIRECT;

    companion object {
        /**
         * Matches case-insensitively, so "direct" gives DIRECT; any unmatched string falls back to
         * PUBLIC.
         */
        fun fromString(value: String): ChannelType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: PUBLIC
    }
}
