package com.midedor.app.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Thin Compose-side helpers that project the singleton [ChatAudioPlayer]
 * state into local [State] objects keyed on the requesting row's
 * messageId.
 */

/** Returns true while [messageId] is the currently-playing row. */
@Composable
fun rememberIsPlaying(messageId: String): State<Boolean> {
    val current by ChatAudioPlayer.currentlyPlayingId.collectAsState()
    // Keyed on messageId so a row reused for another message starts from that message's value.
    val isPlaying = remember(current, messageId) {
        mutableStateOf(current == messageId)
    }
    // Reassigned on every recomposition so the returned State follows the player even when
    // remember hands back a cached instance.
    isPlaying.value = current == messageId
    return isPlaying
}

/** Returns 0-1 progress for [messageId]; 0 when not the active row. */
@Composable
fun rememberPlaybackProgress(messageId: String): State<Float> {
    val current by ChatAudioPlayer.currentlyPlayingId.collectAsState()
    val rawProgress by ChatAudioPlayer.playbackProgress.collectAsState()
    val progress = remember(current, messageId, rawProgress) {
        mutableStateOf(if (current == messageId) rawProgress else 0f)
    }
    // Any row other than the active one reads 0, so its bar resets once playback moves to another
    // message.
    progress.value = if (current == messageId) rawProgress else 0f
    return progress
}

/** True while [messageId] is being prepared but not yet playing. */
@Composable
fun rememberIsPreparing(messageId: String): State<Boolean> {
    val current by ChatAudioPlayer.preparingId.collectAsState()
    val isPreparing = remember(current, messageId) {
        mutableStateOf(current == messageId)
    }
    isPreparing.value = current == messageId
    return isPreparing
}

/** Single global value — every player shares one rate. */
@Composable
fun rememberPlaybackRate(): State<Float> {
    val rate by ChatAudioPlayer.playbackRate.collectAsState()
    val state = remember(rate) { mutableStateOf(rate) }
    state.value = rate
    return state
}
