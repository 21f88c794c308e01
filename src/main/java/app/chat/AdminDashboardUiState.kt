/*
 * Holds optional dashboard statistics, a loading flag and an optional error message.
 */
package app.chat

import app.wire.dto.DashboardStatsDto

data class AdminDashboardUiState(
    val stats: DashboardStatsDto?,
    val isLoading: Boolean,
    val error: String?
)
