package com.midedor.app.ui.chat.bubble

/**
 * Three playback states of a circle video: idle, muted, unmuted.
 */
internal enum class CircleVideoState { Idle, PlayingMuted, PlayingUnmuted }
