package com.midedor.app.ui.chat.util

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan

/**
 * Converts Spanned text (bold/italic spans) back to markdown format.
 */
object SpannedToMarkdown {

    /**
     * Returns markdown string with **bold** and *italic* preserved from the Spanned source.
     */
    fun convert(spanned: Spanned): String {
        if (spanned.isEmpty()) return ""

        val text = spanned.toString()
        val spans = spanned.getSpans(0, spanned.length, StyleSpan::class.java)
        // Without StyleSpans the plain text comes back unchanged.
        if (spans.isEmpty()) return text

        // Build a list of breakpoints
        val breakpoints = sortedSetOf(0, spanned.length)
        for (span in spans) {
            breakpoints.add(spanned.getSpanStart(span))
            breakpoints.add(spanned.getSpanEnd(span))
        }

        val sb = StringBuilder()
        val positions = breakpoints.toList()
        // Markers still open, innermost last; a style that runs on into the next segment stays open.
        val open = ArrayList<String>()

        for (i in 0 until positions.size - 1) {
            val start = positions[i]
            val end = positions.get(i + 1)
            if (start >= end) continue

            val segment = text.substring(start, end)
            var isBold = false
            var isItalic = false

            for (span in spans) {
                val spanStart = spanned.getSpanStart(span)
                val spanEnd = spanned.getSpanEnd(span)
                // Check if this span covers this segment
                if (spanStart <= start && spanEnd >= end) {
                    // Styles other than these three set no flag.
                    when (span.style) {
                        Typeface.BOLD -> isBold = true
                        Typeface.ITALIC -> isItalic = true
                        Typeface.BOLD_ITALIC -> { isBold = true; isItalic = true }
                    }
                }
            }

            val wanted = listOfNotNull("**".takeIf { isBold }, "*".takeIf { isItalic })
            while (open.any { it !in wanted }) sb.append(open.removeAt(open.lastIndex))
            for (marker in wanted) if (marker !in open) { sb.append(marker); open.add(marker) }
            sb.append(segment)
        }
        while (open.isNotEmpty()) sb.append(open.removeAt(open.lastIndex))

        return sb.toString()
    }
}
