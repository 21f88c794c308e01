package com.midedor.shared.domain.model

/**
 * Причина неудачной аутентификации.
 *
 * Определяется по error_description из WWW-Authenticate заголовка.
 */
enum class AuthFailureReason(val backendCode: String) {
    /**
     * Токен просрочен.
     * Backend-код: "token_expired"
     */
    TokenExpired("token_expired"),

    /**
     * Токен невалиден.
     * Backend-код: "token_invalid"
     */
    TokenInvalid("token_invalid"),

    /**
     * Токен не передан в запросе.
     * Backend-код: "no_token"
     */
    NoToken("no_token"),

    /**
     * Аккаунт удалён.
     * Backend-код: "Account deleted"
     */
    AccountDeleted("Account deleted"),

    /**
     * Аккаунт заблокирован (бан).
     * Backend-код: "User is banned"
     */
    Banned("User is banned"),

    /**
     * Сессия была инвалидирована.
     * Backend-код: "Session invalidated"
     */
    SessionInvalidated("Session invalidated"),

    /**
     * Пользователь не найден.
     * Backend-код: "User not found"
     */
    UserNotFound("User not found"),

    /**
     * Неизвестная причина — дефолт для нераспознанного кода.
     */
    Unknown("");

    companion object {
        /**
         * Разбирает backend-код причины.
         * Пример заголовка: Bearer realm="api", error="invalid_token", error_description="token_expired"
         * Передаётся подстрока после error_description=" и до следующей кавычки.
         */
        fun fromBackendString(s: String): AuthFailureReason {
            // The match is exact and case-sensitive. Any code not listed, including one in a
            // different case, gives Unknown.
            return entries.firstOrNull { it.backendCode == s } ?: Unknown
        }

        /**
         * Парсит WWW-Authenticate заголовок целиком.
         * Ищет error_description="..." и пытается распарсить код.
         */
        fun fromWwwAuthenticate(header: String): AuthFailureReason {
            // The group needs at least one non-quote character, and only the first occurrence
            // counts. For example, error_description="token_expired" yields TokenExpired.
            val match = Regex("""error_description="([^"]+)"""").find(header)
            // With no error_description the reason is Unknown, which shouldLogout does not treat
            // as a logout.
            val raw = match?.groupValues?.get(1) ?: return Unknown
            return fromBackendString(raw)
        }
    }

    /**
     * true если нужно разлогинить пользователя.
     */
    val shouldLogout: Boolean
        get() = this !in listOf(
            TokenExpired, NoToken, Unknown
        )
}
