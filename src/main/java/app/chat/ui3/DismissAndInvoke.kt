package app.chat.ui3

// Runs both callbacks, first then second.
class DismissAndInvoke(private val firstCallback: () -> Unit, private val secondCallback: () -> Unit) : () -> Unit {
    /**
     * If firstCallback throws, secondCallback is never called.
     */
    override fun invoke(): Unit {
        firstCallback()
        secondCallback()
    }
}
