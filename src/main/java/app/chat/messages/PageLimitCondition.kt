package app.chat.messages

/** Предикат: нужно ли загружать ещё страницу. */
class PageLimitCondition(val listState: D.F_2, val canLoad: Boolean, val isLoading: Boolean, val hasError: Boolean) : () -> Boolean {
    /**
     * True only when the value read through listState.d.a() is at most 3, loading is allowed,
     * nothing is loading yet and there is no error.
     */
    override fun invoke(): Boolean = listState.d.a() <= 3 && canLoad && !isLoading && !hasError
}
