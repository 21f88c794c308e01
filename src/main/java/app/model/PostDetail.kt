/*
 * Navigation key that identifies a post by its ID.
 */
package app.model

data class PostDetail(
    val postId: String
) : NavKey()
