/*
 * Builds a styled AnnotatedString from message text. formatMessageText first turns the input into
 * formatted text; then, on its plain characters, tags starting with @ or # get bold link-colored
 * styling and URLs become underlined link annotations. All work happens in buildLinkedText.
 */
package app.media.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import textformat.formatMessageText
import app.ui.screens.ConnectionColors

/**
 * Converts plain text into a Compose AnnotatedString
 * where URLs become underlined links.
 * @mentions and #tags are highlighted in bold.
 */
object TextLinkifier {

    val urlPattern = Regex(
        """https?://[^\s<>"{}|\\^`\[\]]+"""
    )

    fun buildLinkedText(
        text: String,
        textColor: Color,
        onTagClick: (String) -> Unit,
    ): AnnotatedString {
        // White base text keeps white links; any other base color gives URLs the link color.
        val safeColor = if (textColor == Color.White) textColor else ConnectionColors.link
        // Empty input returns early, before formatMessageText is called.
        if (text.isEmpty()) return AnnotatedString("")

        val mdResult = formatMessageText(text)
        val tagPattern = Regex("""(?<![A-Za-z0-9/?=&])[@#][\w\u0400-\u04ff]+""")

        return buildAnnotatedString {
            // Appended first into an empty builder, so match ranges found in mdResult.text line up
            // with builder offsets.
            append(mdResult)

            val fullText = mdResult.text

            // The base color covers the whole text; tag and link styles added later layer on top
            // of it.
            addStyle(
                SpanStyle(color = textColor),
                start = 0, end = mdResult.length,
            )

            // range.last is inclusive, so adding 1 gives the exclusive end addStyle expects:
            // "@ann" at 0 covers 0 until 4.
            for (match in tagPattern.findAll(fullText)) {
                addStyle(
                    style = SpanStyle(
                        color = ConnectionColors.link,
                        fontWeight = FontWeight.Bold,
                    ),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }

            // A URL ends at whitespace, angle brackets, quotes, braces, pipe, backslash, caret,
            // backtick or square brackets; trailing punctuation such as a period stays in the
            // link.
            for (match in urlPattern.findAll(fullText)) {
                val url = match.value
                addLink(
                    url = LinkAnnotation.Url(
                        url = url,
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = safeColor,
                                textDecoration = TextDecoration.Underline,
                            )
                        ),
                    ),
                    start = match.range.first,
                    end = match.range.last + 1,
                )
            }
        }
    }
}
