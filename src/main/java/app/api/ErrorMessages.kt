/*
 * Turns a JSON error body into a readable message. extractErrorMessage reads the top-level
 * "message" field, which may be a string or an array, and passes each text through
 * translateMessage. translateMessage swaps known English validation phrases for fixed Russian
 * texts and leaves any other text unchanged.
 */
package app.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object ErrorMessages {

    fun extractErrorMessage(body: String): String? {
        // Blank bodies give null without being parsed.
        if (body.isBlank()) return null

        // Malformed JSON, a top-level array or a missing "message" all give null rather than an
        // exception.
        return try {
            val jsonElement = Json.parseToJsonElement(body)
            val jsonObject = jsonElement as? JsonObject ?: return null
            val messageElement = jsonObject["message"] ?: return null

            when (messageElement) {
                is JsonPrimitive -> translateMessage(messageElement.content)
                is JsonArray -> {
                    // Example: ["must be an email","should not be empty"] gives the two
                    // translations joined by "; ". Non-primitive elements are dropped. An empty
                    // array joins to "", which ifBlank turns into null.
                    messageElement.mapNotNull { element ->
                        (element as? JsonPrimitive)?.content
                    }.joinToString("; ") { translateMessage(it) }
                        .ifBlank { null }
                }
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    fun translateMessage(raw: String): String {
        val lower = raw.lowercase()

        // Checks run in order and the first match wins. "password must be longer than or equal to
        // 8 characters" gives the password text, while "name must be longer than or equal to 2"
        // gives the generic short-value text.
        return when {
            "must be an email" in lower -> "Некорректный email"
            "must be longer than or equal to" in lower -> {
                when {
                    lower.startsWith("password") -> "Пароль должен содержать минимум 8 символов"
                    else -> "Слишком короткое значение"
                }
            }
            "should not be empty" in lower -> "Поле не должно быть пустым"
            "must match /^\\+7" in raw || "must match /^\\+7" in lower -> "Телефон в формате +7XXXXXXXXXX"
            "invalid credentials" in lower -> "Неверный email или пароль"
            "already exists" in lower -> "Такой пользователь уже зарегистрирован"
            "pending setup by administrator" in lower -> "Аккаунт ожидает настройки администратором"
            else -> raw
        }
    }
}
