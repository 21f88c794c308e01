/*
 * Checks which user-facing text chatListFriendlyError gives for a failed channel fetch, given only
 * the exception message. The asserts give the rules: a refusal wins over rate limiting, raw JSON
 * and a null message get the generic text, a socket error gets the connection hint, and other
 * messages appear as they are.
 */
package com.midedor.app.viewmodel

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the chat list says when its channel fetch fails. */
class ChatListErrorTextTest {
    /**
     * Wraps the message in a plain Exception, so only the message text drives the result.
     */
    private fun text(message: String?) = chatListFriendlyError(Exception(message))

    @Test
    fun refusalIsReadAsModerationBeforeRateLimitAndRawBodiesAreHidden() {
        val pending = "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором."
        // The message names both 403 and 429, yet the result is the moderation text, so the
        // refusal check comes first.
        assertEquals(pending, text("HTTP 403 after 429 retries"))
        assertEquals(pending, text("Account pending verification"))
        assertEquals("Слишком много запросов. Попробуйте через минуту.", text("Too Many Requests"))
        // A raw JSON error body is never shown, only the generic text.
        assertEquals("Не удалось загрузить чаты", text("{\"statusCode\":500,\"message\":\"x\"}"))
        assertEquals("Не удалось загрузить чаты. Проверьте подключение к интернету.", text("java.net.SocketException: reset"))
        assertEquals("Не удалось загрузить чаты", text(null))
        // A message matching none of the cases above is returned unchanged.
        assertEquals("Сервер недоступен", text("Сервер недоступен"))
    }
}
