/*
 * Three theme preference values; declaration order fixes each constant's ordinal.
 */
package com.midedor.designsystem

enum class ThemePreference {
    LIGHT,
    DARK,
    SYSTEM,
}
