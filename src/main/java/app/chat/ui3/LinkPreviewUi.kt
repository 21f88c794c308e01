/*
 * Holds a link's URL and domain, with title, description and image URL optional.
 */
package app.chat.ui3

data class LinkPreviewUi(
    val url: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val domain: String,
)
