/*
 * Hands each feed-access flag to applyProfileUpdatedFromServer, the same path
 * ProfileUpdatedCollector uses for socket events.
 */
package com.midedor.app.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class FeedAccessCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.applyProfileUpdatedFromServer(value)
    }
}
