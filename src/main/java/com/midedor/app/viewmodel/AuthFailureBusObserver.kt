/*
 * Routes each auth-failure bus event to an AuthFailureCollector bound to the view model.
 */
package com.midedor.app.viewmodel

internal class AuthFailureBusObserver(
    private val bus: AuthFailureBus,
    private val viewModel: AuthViewModel,
) {
    suspend operator fun invoke() {
        bus.events.collect(AuthFailureCollector(viewModel))
    }
}
