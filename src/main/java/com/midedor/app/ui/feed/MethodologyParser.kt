package com.midedor.app.ui.feed

/**
 * The methodology body is composed of structural sections marked by glyphs:
 * credentials (🔹), collaboration (✅ + 📖 reviews call-to-action), credo (💎),
 * anti-principles (✕), closing (✨) and book-a-call (💚). This parser converts the
 * stored HTML body into a MethodologySections.
 */

private const val CREDENTIAL_GLYPH = "🔹"
private const val COLLABORATE_GLYPH = "✅"
private const val REVIEWS_GLYPH = "📖"
private const val CREDO_GLYPH = "💎"
private const val ANTI_GLYPH = "✕"
private const val CLOSING_GLYPH = "✨"
private const val BOOK_CALL_GLYPH = "💚"

/** Section dividers: three or more runs of dashes or em dashes, optionally separated by whitespace. */
private val SECTION_SEPARATOR = Regex("[-—]+\\s*[-—]+\\s*[-—]+")

/** Structural glyphs — the first one found in a block marks where the intro ends */
private val KNOWN_GLYPHS = listOf(CREDENTIAL_GLYPH, COLLABORATE_GLYPH, REVIEWS_GLYPH, CREDO_GLYPH, ANTI_GLYPH, CLOSING_GLYPH, BOOK_CALL_GLYPH)

/**
 * Parses [raw] (HTML body) into structured sections. Returns null when the body is
 * empty or has neither credentials nor collaboration bullets.
 */
fun parseMethodologyBody(raw: String): MethodologySections? {
    // Normalise HTML block tags so the section dividers are reachable as plain lines.
    val normalised = raw
        .replace("<p>", "")
        .replace("</p>", "\n")
        .replace("<br>", "\n")
        .replace("<br/>", "\n")
        .replace("<[^>]+>".toRegex(), "")
        .trim()

    // Blank pieces before the first divider or after the last are filtered out, so blocks[0] is
    // the first non-empty section.
    val blocks = normalised.split(SECTION_SEPARATOR)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    if (blocks.isEmpty()) return null

    val introBlock = blocks[0]
    val intro = extractIntro(introBlock)
    // Credentials may appear in the intro block (glyph-first structure) or in a later block.
    var credentials = extractBullets(CREDENTIAL_GLYPH, introBlock)

    var collaboration = emptyList<String>()
    var reviewsCTA = ""
    var credo = ""
    var antiPrinciples = emptyList<String>()
    var closing = ""
    var bookCall = ""

    // Blocks 1..end may be other sections
    for (block in blocks.drop(1)) {
        // Only the first matching branch runs, so a block holding ✅ is always read as
        // collaboration even if it also holds 💎, ✕, ✨ or 💚. A later block of the same kind
        // overwrites collaboration, credo or antiPrinciples.
        when {
            block.contains(COLLABORATE_GLYPH) -> {
                // Collaboration block holds ✅ bullets and optionally the 📖 reviews call-to-action
                val reviewsIdx = block.indexOf(REVIEWS_GLYPH)
                // Splitting on ✅ alone leaves any 📖 text inside the last bullet, e.g. "✅ a ✅ b 📖
                // read" gives ["a", "b 📖 read"], which is trimmed back to "b" below.
                collaboration = extractBullets(COLLABORATE_GLYPH, block)
                if (reviewsIdx >= 0) {
                    // Every 📖 is removed and the lines are joined with single spaces, e.g. "📖
                    // Read\n my reviews" becomes "Read my reviews".
                    reviewsCTA = block.substring(reviewsIdx)
                        .removePrefix(REVIEWS_GLYPH).replace(REVIEWS_GLYPH, "")
                        .lines().joinToString(" ") { it.trim() }.trim()
                    // Remove REVIEWS text from last bullet if it got carried over
                    if (collaboration.isNotEmpty()) {
                        val last = collaboration.last()
                        val rIdx = last.indexOf(REVIEWS_GLYPH)
                        if (rIdx >= 0) {
                            val trimmed = last.substring(0, rIdx).trim()
                            collaboration = if (trimmed.isEmpty()) {
                                collaboration.dropLast(1)
                            } else {
                                collaboration.dropLast(1) + trimmed
                            }
                        }
                    }
                }
            }
            block.contains(CREDO_GLYPH) -> {
                // Credo text follows the glyph — strip it and the label line
                val lines = block.split("\n")
                val credoLabelIdx = lines.indexOfFirst { it.contains(CREDO_GLYPH) }
                credo = if (credoLabelIdx >= 0 && credoLabelIdx + 1 < lines.size) {
                    // Text on lines before the 💎 label line is dropped in this branch.
                    lines.subList(credoLabelIdx + 1, lines.size).joinToString("\n").trim()
                } else {
                    // Glyph on same line as text
                    block.replace(CREDO_GLYPH, "").trim()
                }
            }
            block.contains(ANTI_GLYPH) -> {
                antiPrinciples = extractBullets(ANTI_GLYPH, block)
            }
            block.contains(CLOSING_GLYPH) || block.contains(BOOK_CALL_GLYPH) -> {
                // Each glyph may appear as a line-start prefix OR mid-line.
                // Extract each one separately.
                val lines = block.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                for (line in lines) {
                    when {
                        // Line-start checks come before the mid-line ones, and the isEmpty guards
                        // keep the first ✨ and 💚 found across all closing blocks.
                        line.startsWith(CLOSING_GLYPH) && closing.isEmpty() ->
                            closing = line.removePrefix(CLOSING_GLYPH).trim()
                        line.startsWith(BOOK_CALL_GLYPH) && bookCall.isEmpty() ->
                            bookCall = line.removePrefix(BOOK_CALL_GLYPH).trim()
                        // glyph appears mid-line — strip it and take the remainder
                        closing.isEmpty() && line.contains(CLOSING_GLYPH) ->
                            closing = line.replace(CLOSING_GLYPH, "").trim()
                        bookCall.isEmpty() && line.contains(BOOK_CALL_GLYPH) ->
                            bookCall = line.replace(BOOK_CALL_GLYPH, "").trim()
                    }
                }
                // If no closing was found but content exists, take first line as closing
                if (closing.isEmpty() && lines.isNotEmpty()) {
                    // This fallback takes the first non-empty line that holds no 💚 glyph, as it
                    // stands, without stripping any glyph.
                    closing = lines.firstOrNull { !it.contains(BOOK_CALL_GLYPH) } ?: ""
                }
            }
        }
    }

    // If the intro block had no credentials, take them from the first later 🔹 block without ✅
    if (credentials.isEmpty()) {
        // Blocks containing ✅ are skipped, so collaboration blocks never supply credentials. Only
        // the first matching block is used.
        for (block in blocks.drop(1)) {
            if (block.contains(CREDENTIAL_GLYPH) && !block.contains(COLLABORATE_GLYPH)) {
                credentials = extractBullets(CREDENTIAL_GLYPH, block)
                break
            }
        }
    }

    // If we found nothing structured, return null
    if (credentials.isEmpty() && collaboration.isEmpty()) return null

    return MethodologySections(
        intro = intro,
        credentials = credentials,
        collaboration = collaboration,
        reviewsCTA = reviewsCTA,
        credo = credo,
        antiPrinciples = antiPrinciples,
        closing = closing,
        bookCall = bookCall,
    )
}

// Everything before the first known structural glyph in the block is narrative intro.
private fun extractIntro(block: String): String {
    // This takes the earliest position of any glyph in the text, not the first glyph in list
    // order.
    val firstGlyphIdx = KNOWN_GLYPHS.mapNotNull { g ->
        val idx = block.indexOf(g)
        if (idx >= 0) idx else null
    }.minOrNull()
    return if (firstGlyphIdx != null) block.substring(0, firstGlyphIdx).trim() else block.trim()
}

private fun extractBullets(symbol: String, block: String): List<String> {
    if (!block.contains(symbol)) return emptyList()
    // drop(1) discards the text before the first symbol, and the empty filter removes gaps from
    // adjacent glyphs, e.g. "x 🔹 a 🔹🔹 b" gives ["a", "b"].
    return block.split(symbol).drop(1).map { it.trim() }.filter { it.isNotEmpty() }
}
