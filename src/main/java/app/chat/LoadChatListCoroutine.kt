/*
 * Runs refreshFeed for the chat list inside a trace step labelled "chatlist".
 */
package app.chat

import app.log.TraceStepRunner

internal suspend fun loadChatList(viewModel: ChatListViewModel, force: Boolean) {
    TraceStepRunner.traceStep("chatlist") {
        refreshFeed(viewModel, force)
    }
}
