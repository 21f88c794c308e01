/*
 * Holds the search-bar arguments and, on invoke, forwards all of them to
 * ScreenComponents.showSearchBar.
 */
package app.chat.messages

import app.chat.ChatRoomAction
import app.chat.ChatRoomActions
import app.ui.chat.ScreenComponents

/**
 * Содержимое полосы поиска сообщений: поле ввода и кнопки навигации.
 */
class SearchBarContent(val query: String, val onQueryChange: ChatRoomActions, val onClose: ChatRoomAction, val imeAction: Int, val maxLines: Int, val minLines: Int, val onPrevious: ChatRoomAction, val onNext: ChatRoomAction, val changedFlags: Int) : (W.n_2, Int) -> Unit {
    override fun invoke(composer: W.n_2, changed: Int) {
        // The changed argument is ignored; the flags come from changedFlags with bit 1 set, passed
        // through W.d_2.V.
        val updatedFlags = W.d_2.V(changedFlags or 1)
        ScreenComponents.showSearchBar(query, onQueryChange, onClose, imeAction, maxLines, minLines, onPrevious, onNext, composer, updatedFlags)
    }
}
