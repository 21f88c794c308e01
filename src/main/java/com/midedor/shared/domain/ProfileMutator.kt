package com.midedor.shared.domain

/**
 * The new state is passed in rather than toggled, and it comes from server data.
 */
interface ProfileMutator {
    /** Помечает профиль как имеющий/потерявший доступ к ленте — по данным ОТ СЕРВЕРА. */
    fun markFeedAccessFromServer(value: Boolean)
}
