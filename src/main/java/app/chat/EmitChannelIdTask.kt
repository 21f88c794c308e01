/*
 * Hands the stored channel id to the view model's transport emitter.
 */
package app.chat

class EmitChannelIdTask(
    private val viewModel: ChatRoomViewModel,
    private val channelId: String
) {
    suspend fun run() {
        viewModel.transport.emit(channelId)
    }
}
