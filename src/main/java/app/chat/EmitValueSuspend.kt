/*
 * Passes one string to the chat view model's transport backend by suspending on its emit.
 */
package app.chat

suspend fun emitValue(owner: ChatViewModel, value: String) {
    owner.transportBackend.emit(value)
}
