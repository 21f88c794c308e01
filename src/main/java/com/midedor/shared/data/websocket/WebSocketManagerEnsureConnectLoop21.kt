/*
 * Runs connectLoop directly, suspending until that loop exits.
 */
package com.midedor.shared.data.websocket

internal suspend fun WebSocketManager.ensureConnectLoopBody() {
    connectLoop()
}
