package com.midedor.app.ui.chat

/**
 * Оборачивает последнее слово в [text] парными [marker]-строками.
 *
 * Пример: wrapLastWord("привет мир", "*") → "привет *мир*"
 *          wrapLastWord("слово", "~") → "~слово~"
 *          wrapLastWord("", "*") → "**"
 */
internal fun wrapLastWord(text: String, marker: String): String {
    if (text.isEmpty()) return "$marker$marker"
    val trimmed = text.trimEnd()
    if (trimmed.isEmpty()) return "$text$marker$marker"
    // Only ' ' splits words; after a tab or newline the whole tail counts as one word.
    val lastSpace = trimmed.lastIndexOf(' ')
    // Trailing whitespace is put back after the closing marker: "a b  " → "a *b*  ".
    val trailing = text.substring(trimmed.length) // оригинальное trailing whitespace
    return if (lastSpace == -1) {
        // Весь текст — одно слово
        "$marker$trimmed$marker$trailing"
    } else {
        val before = trimmed.substring(0, lastSpace + 1)
        val word = trimmed.substring(lastSpace + 1)
        "$before$marker$word$marker$trailing"
    }
}
