package app.chat.ui3

// Every kind runs the same action.
class MessageCallbackInvoker(
    val message: MessageUiModel,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // onLongPress is nullable. When it is null, the call does nothing.
        message.onLongPress?.invoke()
    }
}
