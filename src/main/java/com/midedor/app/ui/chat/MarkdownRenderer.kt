/*
 * Turns text with asterisk emphasis into a styled AnnotatedString and drops the markers it pairs.
 * Pairs are found in three passes, longest marker first. Each pass skips indices claimed by an
 * earlier one. The start positions then feed open and close sets. One final scan copies text,
 * pushing a style at each opener and popping it at each closer, while unpaired markers stay as
 * literal text.
 */
package com.midedor.app.ui.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

object MarkdownRenderer {

    fun render(source: String): AnnotatedString {
        if (source.isEmpty()) return AnnotatedString("")

        val chars = source.toCharArray()

        val triRanges = findMatchedRanges(chars, "***")
        // Each range runs from the opener's first index to the closer's first index, so every
        // marker character at both ends is recorded here and the shorter passes cannot reuse it.
        val consumed = mutableSetOf<Int>()
        triRanges.forEach { r ->
            consumed.addAll(listOf(r.first, r.first + 1, r.first + 2,
                                   r.last,  r.last  + 1, r.last  + 2))
        }

        val boldRanges = findMatchedRanges(chars, "**", consumed)
        boldRanges.forEach { r -> consumed.addAll(listOf(r.first, r.first+1, r.last, r.last+1)) }

        // For "**a*" the bold pass finds no pair, so this pass pairs indices 0 and 3, and
        // rendering gives "*a" in italics with the middle asterisk kept literal.
        val italicRanges = findMatchedRanges(chars, "*", consumed)
        italicRanges.forEach { r -> consumed.addAll(listOf(r.first, r.last)) }

        val triOpenSet    = triRanges.map { it.first }.toSet()
        val triCloseSet   = triRanges.map { it.last }.toSet()
        val boldOpenSet   = boldRanges.map { it.first }.toSet()
        val boldCloseSet  = boldRanges.map { it.last }.toSet()
        val italicOpenSet  = italicRanges.map { it.first }.toSet()
        val italicCloseSet = italicRanges.map { it.last }.toSet()

        val builder = AnnotatedString.Builder()
        var i = 0
        while (i < chars.size) {
            when {
                // Escape: backslash + star → star literal
                chars[i] == '\\' && i + 1 < chars.size && chars[i + 1] == '*' -> {
                    builder.append('*'); i += 2
                }
                // The pop ends the most recently pushed style, which is this range's own style
                // when ranges nest inside each other.
                triCloseSet.contains(i) && matchesAt(chars, i, "***") -> { builder.pop(); i += 3 }
                triOpenSet.contains(i)  && matchesAt(chars, i, "***") -> {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic))
                    i += 3
                }
                boldCloseSet.contains(i) && matchesAt(chars, i, "**") -> { builder.pop(); i += 2 }
                boldOpenSet.contains(i)  && matchesAt(chars, i, "**") -> {
                    builder.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    i += 2
                }
                italicCloseSet.contains(i) && matchesAt(chars, i, "*") -> { builder.pop(); i++ }
                italicOpenSet.contains(i)  && matchesAt(chars, i, "*") -> {
                    builder.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    i++
                }
                else -> { builder.append(chars[i]); i++ }
            }
        }
        return builder.toAnnotatedString()
    }

    private fun findMatchedRanges(
        chars: CharArray,
        marker: String,
        skip: Set<Int> = emptySet(),
    ): List<IntRange> {
        val mLen   = marker.length
        val result = mutableListOf<IntRange>()
        var i      = 0
        // Stops once fewer than mLen characters remain for a full marker.
        while (i + mLen <= chars.size) {
            if (i in skip) { i++; continue }
            // A marker right after a backslash is not paired, matching the escape branch in
            // render, which prints it as a literal star.
            if (i > 0 && chars[i - 1] == '\\') { i++; continue }

            // Every character of the candidate opener must still be unclaimed.
            if (!matchesAt(chars, i, marker) ||
                (0 until mLen).any { off -> (i + off) in skip }) { i++; continue }

            // The closer search starts one past the opener's end, so at least one character must
            // lie between them; "**" alone yields no italic pair.
            var j = i + mLen + 1
            var found = false
            while (j + mLen <= chars.size) {
                if (j in skip) { j++; continue }                  // consumed by another marker
                if (j > 0 && chars[j - 1] == '\\') { j++; continue }   // escaped

                if (matchesAt(chars, j, marker) &&
                    (0 until mLen).none { off -> (j + off) in skip }) {
                    result.add(i..j)
                    // Scanning resumes after the closer, so a closer is never reused as the next
                    // opener.
                    i = j + mLen
                    found = true
                    break
                }
                j++
            }
            // With no closer, this position is dropped and the next index is tried as an opener.
            if (!found) { i++ }
        }
        return result
    }

    private fun matchesAt(chars: CharArray, pos: Int, marker: String): Boolean {
        // Returns false instead of reading past the array when the marker would overrun the end.
        if (pos + marker.length > chars.size) return false
        for (k in marker.indices) {
            if (chars[pos + k] != marker[k]) return false
        }
        return true
    }
}
