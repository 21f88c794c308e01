/*
 * Scrolls to the last item when enabled and messages is non-empty, if the anchor test passes or
 * the last message's senderId equals currentUserId. It first waits until m reaches messages.size.
 */
package app.chat.messages

import com.midedor.shared.domain.model.Message
import kotlinx.coroutines.flow.filter

/**
 * Если список прокручен к концу или последнее сообщение своё —
 * ждёт разметки списка и прокручивает к последнему элементу.
 */
suspend fun loadMoreMessagesIfNeeded(messages: List<Message>, listState: D.F_2, isEnabled: W.e0_2<Boolean>, currentUserId: String) {
    if (!isEnabled.value) return
    if (messages.isEmpty()) return
    val windowEndVisible = if (listState.d()) {
        val layoutInfo = listState.h()
        val anchorIndex = j6.l_2.L0(layoutInfo.j)?.a ?: -1
        // The anchor must be at least m - 2: with m = 20, anchor 18 passes and 17 fails; a null
        // anchor becomes -1.
        anchorIndex >= layoutInfo.m - 2
    } else true
    val lastInList = j6.l_2.L0(messages)
    val lastIsOwn = lastInList?.senderId == currentUserId
    if (!windowEndVisible && !lastIsOwn) return
    J6.j.k(W.d_2.S({ listState.h().m }).filter({ it >= messages.size }))
    G6.E_2.a(16L)
    val frozenTotal = listState.h().m
    if (frozenTotal > 0) listState.f(frozenTotal - 1)
}
