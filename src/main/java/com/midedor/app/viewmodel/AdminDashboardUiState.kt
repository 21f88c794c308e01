/*
 * Holds dashboard screen state: stats once loaded, a loading flag and error text.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.dto.DashboardStatsDto

data class AdminDashboardUiState(
    val stats: DashboardStatsDto? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)
