/*
 * Routes each feed-access flag from the bus to a FeedAccessCollector bound to the view model.
 */
package com.midedor.app.viewmodel

internal class FeedAccessBusObserver(
    private val bus: FeedAccessBus,
    private val viewModel: AuthViewModel,
) {
    suspend operator fun invoke() {
        bus.events.collect(FeedAccessCollector(viewModel))
    }
}
