/*
 * Holds only the UI scale label, which defaults to "M".
 */
package com.midedor.app.feature.profile.state

data class PreferencesState(
    val uiScaleLabel: String = "M",
)
