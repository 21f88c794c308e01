package com.midedor.shared.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns null for a blank body, non-object JSON, a missing or non-string message, or any parse
 * exception.
 */
fun extractErrorMessage(body: String): String? {
    if (body.isBlank()) return null
    return try {
        val root = Json.parseToJsonElement(body) as? JsonObject ?: return null
        // The message may be one string or an array. Array items are translated and joined, e.g.
        // ["a","b"] gives "a; b".
        when (val msg = root["message"]) {
            is JsonPrimitive -> translateError(msg.content)
            is JsonArray     -> msg.mapNotNull { (it as? JsonPrimitive)?.content }
                .joinToString("; ") { translateError(it) }.ifBlank { null }
            else             -> null
        }
    } catch (_: Exception) { null }
}

/**
 * Checks run top to bottom and the first match wins. Unknown text is returned unchanged.
 */
fun translateError(raw: String): String = when {
    raw.lowercase().contains("must be an email") ->
        "Некорректный email"
    raw.lowercase().contains("must be longer than or equal to") ->
        if (raw.lowercase().startsWith("password")) "Пароль должен содержать минимум 8 символов"
        else "Слишком короткое значение"
    raw.lowercase().contains("should not be empty") ->
        "Поле не должно быть пустым"
    raw.lowercase().contains("must match /^\\+7") || raw.contains("must match /^\\+7") ->
        "Телефон в формате +7XXXXXXXXXX"
    raw.lowercase().contains("invalid credentials") ->
        "Неверный email или пароль"
    raw.lowercase().contains("already exists") ->
        "Такой пользователь уже зарегистрирован"
    raw.lowercase().contains("pending setup by administrator") ->
        "Аккаунт ожидает настройки администратором"
    else -> raw
}
