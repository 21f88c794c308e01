package com.midedor.app.ui.feed

import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import com.midedor.designsystem.CalmColors

/**
 * Converts HTML to Jetpack Compose AnnotatedString.
 * Supports bold, italic, underline, links, enlarged text and lists.
 */
object RichTextRenderer {

    fun render(html: String, linkColor: Color = CalmColors.Primary): AnnotatedString {
        if (html.isBlank()) return AnnotatedString("")

        // COMPACT mode separates block elements with a single newline; the step below doubles
        // these for paragraph spacing.
        val spanned: Spanned = HtmlCompat.fromHtml(
            preprocessLists(html),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // Trim trailing whitespace/newlines that fromHtml adds
        val rawText = spanned.toString().trimEnd()
        // Double every line break to add paragraph spacing
        val text = rawText.replace("\n", "\n\n")

        // Calculate offset mapping because double-newlines shift span indices
        val offsetMap = IntArray(rawText.length + 1)
        var newPos = 0
        // The range is inclusive so a span ending at the last character also maps. For "ab\ncd"
        // the map is [0,1,2,4,5,6].
        for (i in 0..rawText.length) {
            offsetMap[i] = newPos
            if (i < rawText.length) {
                val char = rawText[i]
                newPos += if (char == '\n') 2 else 1
            }
        }

        return buildAnnotatedString {
            append(text)

            spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
                val rawStart = spanned.getSpanStart(span)
                val rawEnd = spanned.getSpanEnd(span)
                // A negative index means the span is no longer attached, and empty spans carry no
                // style.
                if (rawStart < 0 || rawEnd < 0 || rawStart >= rawEnd) return@forEach
                
                // Indices past the trimmed end have no entry and are clamped to the text end; the
                // check below drops spans left empty.
                val start = offsetMap.getOrNull(rawStart) ?: offsetMap.last()
                val end = offsetMap.getOrNull(rawEnd) ?: offsetMap.last()
                if (start >= end || end > text.length) return@forEach

                when (span) {
                    is StyleSpan -> {
                        val style = when (span.style) {
                            // Bold maps to SemiBold, not Bold. Other style values add nothing.
                            android.graphics.Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.SemiBold)
                            android.graphics.Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                            android.graphics.Typeface.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic)
                            else -> null
                        }
                        style?.let { addStyle(it, start, end) }
                    }
                    is UnderlineSpan -> addStyle(
                        SpanStyle(textDecoration = TextDecoration.Underline),
                        start, end
                    )
                    is URLSpan -> {
                        addStyle(
                            SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline
                            ),
                            start, end
                        )
                        // The link target is stored under the tag "URL" next to its visual style.
                        addStringAnnotation(tag = "URL", annotation = span.url, start = start, end = end)
                    }
                    is RelativeSizeSpan -> {
                        // Enlarged text (e.g. headings) is rendered bold at a scaled size
                        if (span.sizeChange > 1f) {
                            // Size is scaled from a 16 sp base, so a factor of 1.5 gives 24 sp.
                            // Factors of 1 or less are ignored.
                            addStyle(
                                SpanStyle(fontSize = (16 * span.sizeChange).sp, fontWeight = FontWeight.Bold),
                                start, end
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns list items into bullet lines.
     * Converts `<li>` to `<br>•  ` and removes `<ol>`/`<ul>`.
     */
    private fun preprocessLists(html: String): String {
        // Matching ignores case and tag attributes. Nested lists are flattened into one bullet
        // line per item.
        var result = html
        // Strip the wrapper tags
        result = result.replace(Regex("<ol[^>]*>", RegexOption.IGNORE_CASE), "")
        result = result.replace(Regex("</ol>", RegexOption.IGNORE_CASE), "")
        result = result.replace(Regex("<ul[^>]*>", RegexOption.IGNORE_CASE), "")
        result = result.replace(Regex("</ul>", RegexOption.IGNORE_CASE), "")
        
        // Replace `<li>` with `<br>• ` and remove `</li>`
        result = result.replace(Regex("<li[^>]*>", RegexOption.IGNORE_CASE), "<br>•\u2002")
        // Each item already starts with a break, so closing tags carry nothing and are dropped.
        result = result.replace(Regex("</li>", RegexOption.IGNORE_CASE), "")
        return result
    }
}
