/*
 * Maps a legal-link index to a fixed document and opens it through the UriHandler.
 */
package app.ui.content

import androidx.compose.ui.platform.UriHandler

// Opens the legal document that belongs to the given link index.
internal fun LegalLinkAction(caseIndex: Int, uriHandler: UriHandler): () -> Unit = {
    val url = when (caseIndex) {
        0 -> "https://app.example/legal/terms"
        1 -> "https://app.example/legal/privacy"
        2 -> "https://app.example/legal/privacy"
        3 -> "https://app.example/legal/terms"
        4 -> "https://app.example/legal/consent"
        5 -> "https://app.example/legal/personal-data"
        else -> "https://app.example/legal/user-rights"
    }
    uriHandler.openUri(url)
}
