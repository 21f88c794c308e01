/*
 * Turns raw message text into a styled AnnotatedString. MarkdownRenderer renders it first, then
 * the whole rendered text gets the default color. Tag matches are then bolded in the primary
 * color, and only hashtags become clickable. Last, URL matches become underlined Url links. All
 * ranges are found on the rendered plain text, so they line up with the appended string.
 */
package com.midedor.app.ui.chat.bubble

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.midedor.app.ui.chat.MarkdownRenderer
import com.midedor.designsystem.CalmColors

/**
 * Строит [AnnotatedString] из сырого текста сообщения:
 * 1. Mini-markdown — через [MarkdownRenderer]
 * 2. URL / ссылки — кликабельные (LinkAnnotation.Url), подчёркнутые
 * 3. @ника / #тега — подсвечиваются цветом [CalmColors.Primary] и жирным
 *
 * ВАЖНО: tag-ranges считаются ПОСЛЕ Markdown-рендеринга.
 */
fun buildRichMessageText(
    source: String,
    defaultColor: Color,
    onTagClick: (String) -> Unit,
): AnnotatedString {
    // URL links are white only when the body text is white; any other default color gives
    // CalmColors.Primary.
    val linkColor = if (defaultColor == Color.White) Color.White else CalmColors.Primary
    if (source.isEmpty()) return AnnotatedString("")

    val mdStyled: AnnotatedString = MarkdownRenderer.render(source)
    val plain = mdStyled.text

    // The lookbehind rejects an @ or # right after a letter, digit or / ? = &, so "see #Новости"
    // matches "#Новости" while "site/#top" and "a#b" do not.
    val tagRegex = Regex("(?<![A-Za-z0-9/?=&])[@#][\\w\u0400-\u04FF]+")

    return buildAnnotatedString {
        append(mdStyled)
        // The base color goes on before the tag and URL spans, so those later styles override it.
        addStyle(SpanStyle(color = defaultColor), 0, plain.length)

        tagRegex.findAll(plain).forEach { match ->
            addStyle(
                SpanStyle(color = CalmColors.Primary, fontWeight = FontWeight.Bold),
                match.range.first,
                match.range.last + 1,
            )
            // Only hashtags open the tag sheet, with the tag as the chips under the bubble pass it.
            if (match.value.startsWith("#")) {
                addLink(
                    LinkAnnotation.Clickable(
                        tag = match.value,
                        linkInteractionListener = LinkInteractionListener {
                            // "#Kotlin" reaches the callback as "kotlin".
                            onTagClick(match.value.removePrefix("#").lowercase())
                        },
                    ),
                    match.range.first,
                    match.range.last + 1,
                )
            }
        }

        URL_REGEX.findAll(plain).forEach { match ->
            val url = match.value
            addLink(
                LinkAnnotation.Url(
                    url = url,
                    styles = TextLinkStyles(
                        SpanStyle(
                            color = linkColor,
                            textDecoration = TextDecoration.Underline,
                        ),
                    ),
                ),
                match.range.first,
                match.range.last + 1,
            )
        }
    }
}

/**
 * The match stops at whitespace, angle brackets, quotes, braces, pipe, backslash, caret, backtick
 * or square brackets.
 */
val URL_REGEX = Regex("https?://[^\\s<>\"{}|\\\\^`\\[\\]]+")
