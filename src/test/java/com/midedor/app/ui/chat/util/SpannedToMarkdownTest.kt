package com.midedor.app.ui.chat.util

import android.app.Application
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableString
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Styled composer text back to markdown: a style that runs on keeps one pair of markers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpannedToMarkdownTest {
    private fun styled(text: String, vararg spans: Triple<Int, Int, Int>) = SpannableString(text).apply {
        for ((style, start, end) in spans) setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    @Test
    fun italicInsideBoldAndAdjacentBoldSpansNestInsteadOfRepeatingMarkers() {
        // "very important" bold, "important" also italic; then "a" and "b" bold side by side.
        val text = styled("very important, ab",
            Triple(Typeface.BOLD, 0, 14), Triple(Typeface.ITALIC, 5, 14),
            Triple(Typeface.BOLD, 16, 17), Triple(Typeface.BOLD, 17, 18))
        assertEquals("**very *important***, **ab**", SpannedToMarkdown.convert(text))
    }
}
