package com.midedor.app.ui.feed

/**
 * A post shows image, video or audio media.
 */
enum class PostMediaType {
    Image,
    Video,
    Audio
}
