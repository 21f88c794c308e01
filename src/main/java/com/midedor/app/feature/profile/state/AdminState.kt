/*
 * Admin flag and pending-user count, defaulting to non-admin with zero pending.
 */
package com.midedor.app.feature.profile.state

data class AdminState(
    val isAdmin: Boolean = false,
    val pendingUsersCount: Int = 0,
)
