package com.midedor.shared.data.websocket

/** Suspend-лямбда, всегда возвращающая `false`. */
internal val alwaysFalse: suspend () -> Boolean = { false }
