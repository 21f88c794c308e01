/*
 * Media kinds paired with wire strings; fromWire maps a wire string back to a kind.
 */
package com.midedor.shared.cache

enum class MediaType(val wire: String) {
    IMAGE("image"),
    VIDEO("video"),
    VOICE("voice"),
    FILE("file");

    companion object {
        /**
         * Any string not listed here, including "file", resolves to FILE.
         */
        fun fromWire(s: String): MediaType = when (s) {
            "image" -> IMAGE
            "video" -> VIDEO
            "voice" -> VOICE
            else -> FILE
        }
    }
}
