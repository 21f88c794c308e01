/*
 * Profile header data; defaults are an empty name, null optional texts, false permission flags and
 * zero days registered.
 */
package com.midedor.app.feature.profile.state

data class HeaderState(
    val name: String = "",
    val role: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val canDmAdmin: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val daysSinceRegistration: Long = 0,
)
