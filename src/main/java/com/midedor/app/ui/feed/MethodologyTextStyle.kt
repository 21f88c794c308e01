/*
 * Builds Compose annotated text in which a leading phrase is set in semi-bold. methodologyBoldLead
 * splits one string at whichever comes first: " — " or the earliest sentence end found by
 * firstSentenceEndIndex. methodologyCredoAnnotated breaks raw text into trimmed, non-empty lines
 * and sets them in italic, sending lines that start with ▸ through methodologyBoldLead with an
 * italic base.
 */
package com.midedor.app.ui.feed

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Returns the smallest index among ". ", "? " and "! ", or -1 if none occurs; for "Yes? No. Ok" it
 * returns 3.
 */
private fun firstSentenceEndIndex(text: String): Int {
    var best = -1
    for (sep in listOf(". ", "? ", "! ")) {
        val i = text.indexOf(sep)
        if (i >= 0 && (best < 0 || i < best)) best = i
    }
    return best
}

/** Полужирная «голова» до ` — ` или до первого `.` / `?` / `!` с пробелом; остаток — базовым стилем. */
fun methodologyBoldLead(text: String, italic: Boolean = false): AnnotatedString = buildAnnotatedString {
    val baseStyle = if (italic) SpanStyle(fontStyle = FontStyle.Italic) else SpanStyle()
    val boldStyle = baseStyle.copy(fontWeight = FontWeight.SemiBold)
    val dash = " — "
    val dashIndex = text.indexOf(dash)
    val endSentence = firstSentenceEndIndex(text)
    // The earlier separator wins; for "Rule — see. More" the dash at 4 beats the sentence end at
    // 10.
    val (splitAt, splitsAtSentenceEnd, sepLen) = when {
        dashIndex < 0 && endSentence < 0 -> Triple(-1, false, 0)
        dashIndex < 0 -> Triple(endSentence, true, 2)
        endSentence < 0 -> Triple(dashIndex, false, dash.length)
        dashIndex < endSentence -> Triple(dashIndex, false, dash.length)
        else -> Triple(endSentence, true, 2)
    }
    when {
        // Without any separator the whole text becomes the bold lead.
        splitAt < 0 -> withStyle(boldStyle) { append(text) }
        splitsAtSentenceEnd -> {
            // the punctuation mark stays in the bold lead, the following space goes to the rest
            val leadEnd = splitAt + 1
            val restStart = splitAt + sepLen
            withStyle(boldStyle) { append(text.substring(0, leadEnd)) }
            // A text ending exactly in ". " gets no rest, so its trailing space is dropped.
            if (restStart < text.length) {
                withStyle(baseStyle) {
                    append(text.substring(leadEnd))
                }
            }
        }
        else -> {
            val lead = text.substring(0, splitAt)
            val restFromSep = text.substring(splitAt + sepLen)
            withStyle(boldStyle) { append(lead) }
            withStyle(baseStyle) {
                // The dash was cut out of both parts, so it is appended again in the unbolded
                // style.
                append(" — ")
                append(restFromSep)
            }
        }
    }
}

/** Курсив по абзацам, через пустую строку; строки с ▸ — с полужирным лидом внутри абзаца. */
fun methodologyCredoAnnotated(raw: String): AnnotatedString = buildAnnotatedString {
    // Splitting on single newlines makes each non-empty line its own block, and blank lines
    // vanish.
    val blocks = raw
        .split("\n")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    blocks.forEachIndexed { i, block ->
        if (i > 0) append("\n\n")
        if (block.startsWith("▸")) {
            val rest = block.removePrefix("▸").trim()
            // However the marker was spaced in the input, it is written as ▸ followed by two
            // spaces.
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append("▸  ") }
            append(methodologyBoldLead(rest, italic = true))
        } else {
            withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(block) }
        }
    }
}
