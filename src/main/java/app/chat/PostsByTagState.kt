/*
 * Holds the loading flag, loaded posts and error message for posts shown by tag.
 */
package app.chat

data class PostsByTagState(
    val isLoading: Boolean = false,
    val posts: List<Post> = emptyList(),
    val error: String? = null
)
