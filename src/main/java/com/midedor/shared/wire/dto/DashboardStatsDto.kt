/*
 * Serializable counts of users, messages and posts; any field missing from decoded input defaults
 * to zero.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class DashboardStatsDto(
    val totalUsers: Int = 0,
    val activeUsers: Int = 0,
    val pendingUsers: Int = 0,
    val messagesToday: Int = 0,
    val messagesThisWeek: Int = 0,
    val postsCount: Int = 0,
)
