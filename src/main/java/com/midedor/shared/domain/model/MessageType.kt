/*
 * Defines the kinds of message; fromString matches names ignoring case, so "voice" yields VOICE
 * and unrecognised text falls back to TEXT.
 */
package com.midedor.shared.domain.model

enum class MessageType {
    TEXT,
    VOICE,
    VIDEO,
    IMAGE,
    FILE,
    SYSTEM;

    companion object {
        fun fromString(value: String): MessageType =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: TEXT
    }
}
