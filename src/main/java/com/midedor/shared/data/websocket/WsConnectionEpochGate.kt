package com.midedor.shared.data.websocket

/**
 * Гейт-монотонный счётчик эпох WS-сессии. Каждая новая попытка подключения
 * инкрементирует [current] и работает «под» этим эпохным номером. Поздняя
 * доставка старой сессии видит несовпадение с [current] и тихо игнорируется
 * (не трогает `session`, не публикует события).
 */
class WsConnectionEpochGate {
    /**
     * Volatile so checks on other threads see the newest epoch.
     */
    @Volatile
    var current: Long = 0L
        private set

    /**
     * Bump эпохи. Возвращает номер новой эпохи.
     */
    fun beginConnection(): Long {
        // The first call returns 1, so an epoch of 0 is never live.
        current += 1
        return current
    }

    /** True iff [epoch] — это текущая живая эпоха. `0` всегда считается stale. */
    fun isLive(epoch: Long): Boolean = epoch != 0L && epoch == current
}
