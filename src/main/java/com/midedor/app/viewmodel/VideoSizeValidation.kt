/*
 * Result of checking a video file's size against the allowed range.
 */
package com.midedor.app.viewmodel

enum class VideoSizeValidation {
    OK,
    TOO_LARGE,
    TOO_SMALL,
}
