/*
 * Runs the client's connect loop; StartCoroutine launches this as loopJob.
 */
package app.websocket

internal suspend fun WebSocketClient.ConnectTask() {
    connectLoop()
}
