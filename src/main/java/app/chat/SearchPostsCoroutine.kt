/*
 * Filters the current posts to those whose title or body contains the query, ignoring case, and
 * stores the matches as filteredPosts.
 */
package app.chat

import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.delay

internal suspend fun searchPosts(viewModel: FeedViewModel, query: String) {
    // This 500 ms pause is the debounce window; if search cancels the job here, no filtering
    // happens.
    delay(500L)
    val query = query.lowercase()
    // Posts are read after the delay, so posts loaded during the wait are searched too.
    val uiStateValue = viewModel.getUiState()
    val posts = uiStateValue.posts
    val result = ArrayList<Post>()
    for (element in posts) {
        val post = element
        val currentTitle = post.title
        // A null title counts as no match, so the body decides. For example, the query "Cat"
        // becomes "cat", and a post with no title and the body "My cat" is kept.
        val titleResult = when (currentTitle) {
            null -> false
            else -> {
                val lowercaseTitle = currentTitle.lowercase()
                lowercaseTitle.contains(query)
            }
        }
        when {
            !titleResult -> {
                val bodyLowercase = post.body.lowercase()
                val bodyFound = bodyLowercase.contains(query)
                when {
                    !bodyFound -> Unit
                    else -> result.add(post)
                }
            }
            else -> result.add(post)
        }
    }
    viewModel.updateUiState(viewModel.getUiState().copy(filteredPosts = result))
}
