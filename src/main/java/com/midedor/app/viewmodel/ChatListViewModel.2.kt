package com.midedor.app.viewmodel

/**
 * Классифицирует исключение ревалидации для баннера статуса бэкенда.
 *
 * Проверяет подстроки в message исключения. При неопознанной ошибке
 * возвращаем HTTP_ERROR (общая формулировка).
 */
fun revalidateFailReason(e: Throwable): com.midedor.shared.cache.RevalidateFailReason {
    // A null message becomes empty, matches nothing and falls through to HTTP_ERROR.
    val msg = e.message.orEmpty()
    // Branches are tried in order, so a message with both "timed out" and "Failed to connect"
    // counts as TIMEOUT.
    return when {
        msg.contains("timeout", ignoreCase = true) ||
            msg.contains("timed out", ignoreCase = true) ->
            com.midedor.shared.cache.RevalidateFailReason.TIMEOUT
        msg.contains("Unable to resolve host", ignoreCase = true) ||
            msg.contains("Failed to connect", ignoreCase = true) ||
            msg.contains("No route to host", ignoreCase = true) ||
            msg.contains("not connected", ignoreCase = true) ||
            msg.contains("Network is unreachable", ignoreCase = true) ||
            msg.contains("Connection refused", ignoreCase = true) ->
            com.midedor.shared.cache.RevalidateFailReason.NETWORK_DOWN
        // A message starting with "{" is taken as a raw response body, so it counts as a parse
        // failure.
        msg.contains("JSON", ignoreCase = true) ||
            msg.contains("Serializer", ignoreCase = true) ||
            msg.trimStart().startsWith("{") ->
            com.midedor.shared.cache.RevalidateFailReason.PARSE_ERROR
        else ->
            com.midedor.shared.cache.RevalidateFailReason.HTTP_ERROR
    }
}

/**
 * Человекочитаемое описание ошибки загрузки списка чатов.
 * HTTP 429 Throttler → вежливый текст; сырой JSON из тела исключения
 * не показывается.
 */
fun chatListFriendlyError(e: Throwable): String {
    // A null message becomes empty, so the isBlank branch below handles it.
    val msg = e.message.orEmpty()
    val pendingText = "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором."
    return when {
        // 401/403/pending проверяются до rate-limit, иначе ошибка аппрува
        // показалась бы как "Слишком много запросов".
        e is com.midedor.shared.data.api.UnauthorizedException ||
        msg.contains("Unauthorized",  ignoreCase = true) ||
        msg.contains("Forbidden",     ignoreCase = true) ||
        msg.contains("401")                              ||
        msg.contains("403")                              ||
        msg.contains("pending",       ignoreCase = true) ||
        msg.contains("verification",  ignoreCase = true) ||
        msg.contains("верификаци",    ignoreCase = true) ||
        (msg.contains("\"statusCode\"") && (msg.contains("401") || msg.contains("403")))
        -> pendingText
        // This is a plain substring match, so any message containing the digits 429 gets the
        // rate-limit text.
        msg.contains("Too Many Requests", ignoreCase = true) ||
        msg.contains("Throttler",         ignoreCase = true) ||
        msg.contains("429")
        -> "Слишком много запросов. Попробуйте через минуту."
        // This sits before the generic "Exception" branch, so a JSON body never reaches the
        // connectivity hint.
        msg.contains("Illegal input",     ignoreCase = true) ||
        msg.contains("JSON",              ignoreCase = true) ||
        msg.trimStart().startsWith("{")
        -> "Не удалось загрузить чаты"
        msg.contains("Exception",         ignoreCase = true)
        -> "Не удалось загрузить чаты. Проверьте подключение к интернету."
        // Reached only when no keyword matched. Blank or null messages get the short generic text.
        msg.isBlank()
        -> "Не удалось загрузить чаты"
        else -> msg
    }
}
