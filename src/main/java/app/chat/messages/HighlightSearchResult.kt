/*
 * Runs once per isDone flag and exits early on isComplete or empty ids, then waits for
 * listState.h().m to exceed 0. It passes the target's position to j and holds highlightedId until
 * G6.E_2.a(2000L) returns. A null or unfound target scrolls to totalItems - 1 instead, so 3 items
 * give j(2).
 */
package app.chat.messages

import com.midedor.shared.domain.model.Message
import kotlinx.coroutines.flow.filter

/** Выделение результата поиска: скролл к targetId и подсветка. */
suspend fun highlightSearchResult(isComplete: Boolean, ids: List<String?>, listState: D.F_2, targetId: String?, isDone: W.e0_2<Boolean>, messages: List<Message>, highlightedId: W.e0_2<String?>) {
    if (isDone.value) return
    if (isComplete) return
    if (ids.isEmpty()) return
    // Ждём, пока список будет размечен
    J6.j.k(W.d_2.S({ listState.h().m }).filter({ it > 0 }))
    G6.E_2.a(16L)
    val layoutInfo = listState.h()
    val totalItems = layoutInfo.m
    if (totalItems <= 0) return
    val index = if (targetId != null) {
        MessagePositionUtil.indexOfMessage(targetId = targetId, messages = messages).takeIf({ it >= 0 })
    } else null
    if (index == null) {
        listState.j(totalItems - 1)
        isDone.value = true
        return
    }
    listState.j(index)
    highlightedId.value = targetId
    G6.E_2.a(2000L)
    highlightedId.value = null
    isDone.value = true
}
