package com.midedor.shared.data.websocket

import kotlinx.datetime.Clock

/**
 * Wall-clock milliseconds since the Unix epoch; connect durations are differences of two calls.
 */
internal fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()
