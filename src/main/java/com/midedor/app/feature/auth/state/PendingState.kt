/*
 * Two flags for pending-account polling; isRefreshing also feeds AuthUiState.isLoading.
 */
package com.midedor.app.feature.auth.state

data class PendingState(
    val isPolling: Boolean = false,
    val isRefreshing: Boolean = false,
)
