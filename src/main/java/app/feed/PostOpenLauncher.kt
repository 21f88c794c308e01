package app.feed

import androidx.lifecycle.viewModelScope
import app.chat.ChannelLoadJob
import app.chat.FeedViewModel
import app.chat.LoadPostContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the loading jobs for the post with [postId] in the view model scope. */
internal class PostOpenLauncher(private val viewModel: FeedViewModel, private val postId: String) {
    suspend fun CoroutineScope.open() {
        // Both jobs go to viewModelScope, not the receiver scope, so they run concurrently and
        // outlive the caller's scope.
        viewModel.viewModelScope.launch { LoadPostContinuation(viewModel, postId) }
        viewModel.viewModelScope.launch { ChannelLoadJob(viewModel, postId) }
    }
}
